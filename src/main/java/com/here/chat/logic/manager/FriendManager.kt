/*
 * Keeps the signed-in user's friends in memory and in an encrypted file named from that user's
 * uid. The same friend beans sit in three places: a list sorted by display name, a map keyed by
 * uid, and a map keyed by hashed phone number. Friends that get removed are moved into a separate
 * map. The server calls return Observables, and their map steps update that shared state when a
 * friend is added, confirmed, deleted or synced, or when privacy changes. Listeners for added
 * friends, deleted friends and remark changes are posted to the main thread. Pending
 * friend-request records are kept in their own encrypted file. A set of requested or recommended
 * uids is loaded lazily from preferences.
 */
package com.here.chat.logic.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.here.chat.R
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.AddFriendReq
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.FriendListBean as FriendListResp
import com.here.chat.common.hereapi.bean.FriendRemarkBean
import com.here.chat.common.hereapi.bean.FriendRequestMsgRecordBean
import com.here.chat.common.hereapi.bean.UidBean as FriendUidReq
import com.here.chat.common.hereapi.bean.UserInfo3 as FriendsItemBean
import com.here.chat.common.hereapi.bean.HidingData
import com.here.chat.common.hereapi.bean.LocationShareState
import com.here.chat.common.hereapi.bean.OthersFriendBean
import com.here.chat.common.hereapi.bean.SearchFriendBean
import com.here.chat.common.hereapi.bean.UserFlagBean as TipOffFriendReq
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.CryptoUtils
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.login.LoginManager
import com.here.chat.ui.adapter.ModeGroupItem
import com.here.chat.ui.adapter.ModeSubItem
import com.here.chat.ui.adapter.TimingHideItem
import com.here.chat.ui.dialog.PlainTextDialog
import com.here.chat.util.ContactsImporter
import com.here.chat.util.ToastUtil
import com.daltavia.utils.FileUtils
import com.daltavia.utils.Md5Utils
import com.daltavia.utils.DaltaviaLog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

object FriendManager {
    internal val TAG = FriendManager::class.java.simpleName
    private val LOCAL_FILE_PREFIX = "f-"
    private val REQUEST_FILE_PREFIX = "frequest-"
    /**
     * Kept sorted with FriendsItemBean.DisplayNameComparator after each add and after each replace
     * from file or server. It holds the same bean objects as friendsMap.
     */
    private val friendsList = mutableListOf<FriendsItemBean>()
    /**
     * Membership here is what isFriend reports, and it decides whether addFriend, removeFriend and
     * updateRemark do anything.
     */
    private val friendsMap = HashMap<String, FriendsItemBean>()
    /**
     * Keyed by ContactsImporter.hashPhone of a friend's phone number.
     */
    private val friendsByNickname = HashMap<String, FriendsItemBean>()
    /**
     * Holds friends taken out by removeFriend, by uid, so deleteFriend can return the bean and
     * notifyNoLongerFriend can show its name. No code in this object removes entries, and the map
     * is only in memory.
     */
    private val deletedFriendsMap = HashMap<String, FriendsItemBean>()
    private val mGson = Gson()
    /**
     * The add methods skip a listener that is already registered by equality, so the same lambda
     * instance is kept only once.
     */
    private val friendAddedListeners = mutableListOf<(FriendsItemBean) -> Unit>()
    private val remarkListeners = mutableListOf<(String, String) -> Unit>()
    /**
     * Bound to the main looper. It runs all three kinds of listener callbacks and the
     * robot-removal dialog.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val friendDeletedListeners = mutableListOf<(FriendsItemBean,Boolean) -> Unit>()
    /**
     * Set once initRequestAndRecommendSet has read preferences, so the read happens only once per
     * process.
     */
    private var requestSetLoaded = false
    /**
     * Pending friend-request records keyed by uid. Being concurrent lets cleanupFriendRequests
     * remove entries while it walks the key view.
     */
    internal val cachedUsers = ConcurrentHashMap<String, FriendRequestMsgRecordBean>()
    /**
     * Stored as JSON under the preference key "request_and_recommend_friend". Call
     * initRequestAndRecommendSet before reading it directly.
     */
    var requestAndRecommendSet = HashSet<String>()

    /**
     * Applies one privacy change to the in-memory bean only; nothing is written to the friends
     * file here. If the uid is not a friend, the safe calls make this a no-op. Any mode other than
     * the three handled ones is ignored.
     */
    fun applyPrivacy(action: LocationShareState) {
        when (action.mode) {
            "DISABLE" -> {
                // The ExpireInfo carries the action's expireTime and is stored through setDisable.
                // buildFriendListItems later decides from this disable record whether the friend
                // is hidden.
                val expire = HidingData.ExpireInfo()
                expire.expire = action.expireTime
                friendsMap[action.uid]?.privacy?.setDisable(expire)
            }
            "ACCURATE" -> {
                // The disable record is cleared first, so the friend leaves the hidden group and
                // is listed under the new mode. The same applies to FUZZY below.
                friendsMap[action.uid]?.privacy?.disable = null
                friendsMap[action.uid]?.privacy?.mode = "ACCURATE"
            }
            "FUZZY" -> {
                friendsMap[action.uid]?.privacy?.disable = null
                friendsMap[action.uid]?.privacy?.mode = "FUZZY"
            }
            else -> {
            }
        }
    }

    /**
     * The request file is rewritten only when an entry was actually removed.
     */
    private fun removeCachedUser(userId: String) {
        if (cachedUsers.containsKey(userId)) {
            cachedUsers.remove(userId)
            saveFriendRequests()
        }
    }

    fun addFriendDeletedListener(friendDeletedListener: (FriendsItemBean,Boolean) -> Unit) {
        if (!friendDeletedListeners.contains(friendDeletedListener)) {
            friendDeletedListeners.add(friendDeletedListener)
        }
    }

    fun removeFriendDeletedListener(friendDeletedListener: (FriendsItemBean,Boolean) -> Unit) {
        friendDeletedListeners.remove(friendDeletedListener)
    }

    fun addFriendAddedListener(friendAddedListener: (FriendsItemBean) -> Unit) {
        if (!friendAddedListeners.contains(friendAddedListener)) {
            friendAddedListeners.add(friendAddedListener)
        }
    }

    fun removeFriendAddedListener(friendAddedListener: (FriendsItemBean) -> Unit) {
        friendAddedListeners.remove(friendAddedListener)
    }

    fun addRemarkListener(remarkListener: (String, String) -> Unit) {
        if (!remarkListeners.contains(remarkListener)) {
            remarkListeners.add(remarkListener)
        }
    }

    fun removeRemarkListener(remarkListener: (String, String) -> Unit) {
        remarkListeners.remove(remarkListener)
    }

    /**
     * Only acts on current friends. Listeners get the uid and the bean's showName, read from the
     * map when the posted runnable runs on the main thread, not at call time.
     */
    fun updateRemark(uid: String, remark: String) {
        if (friendsMap.containsKey(uid)) {
            friendsMap[uid]?.remark = remark
            runOnMainThread(Runnable {
                remarkListeners.forEach {
                    it.invoke(uid, friendsMap[uid]!!.showName)
                }
            })
            // The whole list is saved on an io thread. Both callbacks are empty, so any failure
            // there is dropped.
            Observable.fromCallable {
                saveFriendsToFile(friendsList)
            }.subscribeOn(Schedulers.io()).subscribe({}, {})
        }
    }

    /**
     * Builds one AddFriendReq per uid, all with type 1 and the same desc and intro. Each uid is
     * removed from the request/recommend set right away, before the server has answered. The
     * response is mapped to Any, so callers only learn success or error.
     */
    fun requestAddMultipleFriends(uid: List<String>, desc: String, intro: String): Observable<Any> {
        DaltaviaLog.verbose(TAG, "requestToAddMultipleFriend:" + uid.toString())
        val addFriendReqList = mutableListOf<AddFriendReq>()
        for (friendUid in uid) {
            val addFriendReq = AddFriendReq()
            addFriendReq.uid = friendUid
            addFriendReq.type = 1
            addFriendReq.desc = desc
            addFriendReq.intro = intro
            addFriendReqList.add(addFriendReq)
            removeRequestAndRecommendUid(addFriendReq.uid)
        }
        return ApiClient2.createService(ApiService::class.java).addMultipleFriend(ArrayList(addFriendReqList)).map { Any() }
    }

    /**
     * A duplicate uid is ignored. In that case only the robot-removal branch can run, and it is
     * checked on every call.
     */
    @Synchronized
    fun addFriend(friendItem: FriendsItemBean) {
        DaltaviaLog.verbose(TAG, "add friend:" + friendItem)
        // The three fixed uids are removed with notifyServer false, four guide flags plus
        // "show_guide_reade_mother_msg" are set back to true, and robotMap is emptied.
        if (RobotManager.hasVfRobot()) {
            DaltaviaLog.debug(TAG, "delete vf robot")
            removeFriend("DALTAVIA_VF_X001", false)
            removeFriend("DALTAVIA_VF_X002", false)
            removeFriend("DALTAVIA_VF_X003", false)
            PrefsManager.putBoolean("show_guide_welcome_home", true)
            PrefsManager.putBoolean("show_guide_add_friend", true)
            PrefsManager.putBoolean("show_guide_face", true)
            PrefsManager.putBoolean("show_guide_reade_mother_msg", true)
            PrefsManager.putBoolean("show_guide_address_and_weather", true)
            RobotManager.robotMap.clear()
            // The dialog is posted to the main thread. It is skipped when the app is not in the
            // foreground or there is no top activity.
            mainHandler.post(Runnable {
                if (!InitManager.isForeground()) {
                    return@Runnable
                }
                val ac = InitManager.getTopActivity()
                if (ac == null) {
                    return@Runnable
                }
                val dialog = PlainTextDialog(ac)
                dialog.setTitleText(ac.getString(R.string.dialog_delete_vf_robot_title))
                dialog.setDescription(ac.getString(R.string.dialog_delete_vf_robot_desc))
                dialog.setYesButtonText(ac.getString(R.string.dialog_delete_vf_robot_btn))
                dialog.show()
            })
        }
        if (!friendsMap.containsKey(friendItem.uid)) {
            // Beans without privacy get ACCURATE mode, so buildFriendListItems can place them in a
            // group.
            if (friendItem.privacy == null) {
                friendItem.privacy = createDefaultPrivacy()
            }
            friendsList.add(friendItem)
            // The list is sorted on every add, so it keeps display-name order without any step by
            // the caller.
            sortFriendsList()
            friendsMap[friendItem.uid] = friendItem
            val nickKey = ContactsImporter.hashPhone(friendItem.phoneNumber)
            friendsByNickname[nickKey] = friendItem
            runOnMainThread(Runnable { friendAddedListeners.forEach { it.invoke(friendItem) } })
            // Written synchronously on the calling thread, while the lock on this object is held.
            saveFriendsToFile(friendsList)
            removeRequestAndRecommendUid(friendItem.uid)
            DaltaviaLog.verbose(FaceManager.TAG, "onAddFriend:" + friendItem.uid)
            // Face pages load on io, and the result is handed to AddFriendConsumer for this uid on
            // the main thread.
            FaceManager.loadFacePages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(FaceManager.AddFriendConsumer(friendItem.uid), FaceManager.ErrorLogConsumer)
            ProactivePopupManager.removeAddRecord(friendItem.uid)
        }
    }

    /**
     * The chain is: confirm on the server, fetch the friend's info, drop the cached request and
     * add the friend, then fetch the friend's location. The info response is emitted whether or
     * not a location arrives.
     */
    fun confirmAddFriend(uid: String): Observable<ApiResponse<FriendsItemBean>> {
        val req = FriendUidReq()
        req.uid = uid
        val hereApi = ApiClient2.createService(ApiService::class.java)
        return hereApi.confirmAddFriend(req)
            .flatMap { hereApi.getFriendInfo(uid) }
            .map {
                removeCachedUser(uid)
                // Locks the same monitor as the @Synchronized methods of this object. A response
                // without data throws here, and the subscriber receives it as an error.
                synchronized(this) {
                    if (!friendsList.contains(it.data!!)) {
                        addFriend(it.data!!)
                    }
                }
                it
            }
            .flatMap {
                // defaultIfEmpty still emits the response when the location fetch completes
                // without a value.
                LocationManager2.fetchFriendLocation(uid).map { _ -> it }.defaultIfEmpty(it)
            }
    }

    fun fetchFriendWithCache(uid: String): Observable<FriendsItemBean?> {
        // Wrapping the lookup in just(1).flatMap moves it to subscription time. A cached friend is
        // returned without a network call.
        return Observable.just(1).flatMap {
            if (friendsMap.containsKey(uid)) {
                Observable.just(friendsMap[uid])
            } else {
                fetchFriendInfo(uid)
            }
        }
    }

    /**
     * Errors unless the server bean has both a head image URL and a nickname. A friend already in
     * the map gets those two fields updated in place; nothing is saved or notified. The server
     * bean is returned, not the cached one.
     */
    fun fetchFriendInfo(uid: String): Observable<FriendsItemBean> {
        return ApiClient2.createService(ApiService::class.java).getFriendInfo(uid)
            .map {
                val userInfo3 = it.data
                if (userInfo3 != null &&
                        !TextUtils.isEmpty(userInfo3.headImgUrl) &&
                        !TextUtils.isEmpty(userInfo3.nickName)) {
                    if (friendsMap.containsKey(uid)) {
                        val v = friendsMap[uid]
                        v?.nickName = userInfo3.nickName
                        v?.headImgUrl = userInfo3.headImgUrl
                    }
                    userInfo3
                } else {
                    throw IllegalStateException("no friend info. or friend have no headimg or nickname")
                }
            }
    }

    /**
     * Once the server accepts, the friend is removed locally with notifyServer true. The removed
     * bean is then read back from deletedFriendsMap. If the uid was never a friend in this
     * process, the !! throws and the subscriber gets an error.
     */
    fun deleteFriend(uid: String): Observable<FriendsItemBean> {
        val req = FriendUidReq()
        req.uid = uid
        return ApiClient2.createService(ApiService::class.java).deleteFriend(req)
            .map {
                removeFriend(uid, true)
                return@map deletedFriendsMap[uid]!!
            }
    }

    fun tipOffFriend2(tipOffReq: TipOffFriendReq): Observable<Any> {
        return ApiClient2.createService(ApiService::class.java).tipOffFriend(tipOffReq).map { it }
    }

    /**
     * Not synchronized itself; addFriend calls it while holding the lock. The popup add-record is
     * cleared even when uid is not a friend.
     */
    fun removeFriend(uid: String, notifyServer: Boolean) {
        if (friendsMap.containsKey(uid)) {
            IMSDKManager.removeConversation(uid)
            val userInfo = friendsMap[uid]!!
            // The bean is captured before removal. Listeners therefore receive it even though it
            // is already gone from the maps when they run.
            runOnMainThread(Runnable { friendDeletedListeners.forEach { it.invoke(userInfo, notifyServer) } })
            friendsList.remove(userInfo)
            friendsMap.remove(uid)
            if (!TextUtils.isEmpty(userInfo.phoneNumber)) {
                val nickKey = ContactsImporter.hashPhone(userInfo.phoneNumber)
                friendsByNickname.remove(nickKey)
            }
            // Keeping the bean here lets deleteFriend return it and notifyNoLongerFriend name it.
            deletedFriendsMap[uid] = userInfo
            LocationManager2.removeFriendLocation(uid)
            PhotoManager.removePhoto(uid)
            saveFriendsToFile(friendsList)
        }
        ProactivePopupManager.removeAddRecord(uid)
    }

    fun checkCurrentUserFriend(context: Context): Boolean {
        // Throws when ChatStateManager has no current chat uid.
        val chatWith = ChatStateManager.currentChatUid()!!
        return notifyNoLongerFriend(context, chatWith)
    }

    /**
     * Returns true for any uid that is not a current friend, even one that never was. The toast is
     * shown only for friends removed during this process.
     */
    fun notifyNoLongerFriend(context: Context, uid: String): Boolean {
        var stopChat = false
        if (!isFriend(uid)) {
            val nickName = deletedFriendsMap[uid]
            if (nickName != null) {
                ToastUtil.showShort(context.getString(R.string.no_longer_your_friend, nickName.showName))
            }
            stopChat = true
        }
        return stopChat
    }

    /**
     * getFriends takes the lock and getFriends2 does not. Both return a new list that shares the
     * same bean objects.
     */
    @Synchronized
    fun getFriends() = friendsCopy()

    fun getFriends2() = friendsCopy()

    /**
     * These are thin aliases that forward to the numbered variants below.
     */
    fun getOthersFriends(uid: String) = getOthersFriends2(uid)

    fun tipOffFriend(tipOffReq: TipOffFriendReq) = tipOffFriend2(tipOffReq)

    fun updateFriendRemark(remark: FriendRemarkBean) = updateFriendRemark2(remark)

    /** After the server deleted the friendship at my request. */
    fun deleteLocalFriend(uid: String) = removeFriend(uid, true)

    /** The chat with a former friend: its messages are deleted. */
    fun clearContent(uid: String) = IMSDKManager.deleteConversation(uid)

    /**
     * Copies the list but not the beans, so changing an element also changes the cached friend.
     */
    fun friendsCopy(): List<FriendsItemBean> {
        return friendsList.toList()
    }

    @Synchronized
    fun getRealFriendsCount(): Int {
        // Robot uids are those RobotManager.isRobotUid reports. For example, five friends with two
        // robot uids give 3.
        var realFriendList = friendsList.filter { it -> !RobotManager.isRobotUid(it.uid) }
        var ret = realFriendList.size
        DaltaviaLog.debug(TAG, "getRealFriendsCount $ret")
        return ret
    }

    fun fetchFriends(): Observable<List<FriendsItemBean>> {
        val api = ApiClient2.createService(ApiService::class.java)
        // The local state is replaced from the server, then a copy is emitted. If the server list
        // is empty after filtering, the local list is left as it was and that is what gets
        // emitted.
        return api.getFriends().flatMap { Observable.just(1).map { p -> handleFriendListResponse(it);ArrayList(friendsCopy()) } }
    }

    @Synchronized
    fun getFriendItem(uid: String): FriendsItemBean? {
        return friendsMap[uid]
    }

    /**
     * Builds adapter rows as four sections, each preceded by the same header instance with
     * itemType 2. Friends with uid "DALTAVIA_RB_X001" are left out. The loop walks friendsList
     * without taking the lock. It also clears expired disable records on the beans in memory,
     * without saving.
     */
    fun buildFriendListItems(): MutableList<MultiItemEntity> {
        val clsHeaderItem = ModeGroupItem()
        clsHeaderItem.itemType = 2
        clsHeaderItem.title = ModeGroupItem.headerTitle()
        val accurateFriends = createFriendGroup(ModeGroupItem.accurateTitle())
        val fuzzyFriends = createFriendGroup(ModeGroupItem.fuzzyTitle())
        val hiddenFriends = createFriendGroup(ModeGroupItem.hiddenTitle())
        // No friends are added to this timing-hide row here.
        val timingHideUsers = TimingHideItem()
        for (friend in friendsList
            .filter { !it.uid.equals("DALTAVIA_RB_X001") }
        ) {

            // A friend whose expire has endTime 0 (for ever), or is still running, is listed under
            // hidden and nothing else. An expire that has passed is cleared here and the friend
            // falls through to its mode group. Modes other than ACCURATE and FUZZY are left out of
            // every group.
            val expire = friend.privacy.disable
            if (expire != null) {
                if (expire.expireAt == 0L || expire.isActive()) {
                    hiddenFriends.subItems.add(ModeSubItem(friend))
                    continue
                } else {
                    friend.privacy.disable = null
                }
            }
            when {
                friend.privacy.mode == "ACCURATE" -> accurateFriends.subItems.add(ModeSubItem(friend))
                friend.privacy.mode == "FUZZY" -> fuzzyFriends.subItems.add(ModeSubItem(friend))
            }
        }
        // The same header object appears four times in the returned list.
        return mutableListOf(
            clsHeaderItem, accurateFriends,
            clsHeaderItem, fuzzyFriends,
            clsHeaderItem, hiddenFriends,
            clsHeaderItem, timingHideUsers
        )
    }

    /**
     * subItems starts as an empty ArrayList so callers can add rows right away. itemType is not
     * set here.
     */
    private fun createFriendGroup(groupTitle: Int): ModeGroupItem {
        val group = ModeGroupItem()
        group.title = groupTitle
        group.subItems = ArrayList()
        return group
    }

    /**
     * After the server accepts, each state is applied in order through applyPrivacy and is not
     * saved to file. The lambda's last statement is the for loop, so the value emitted is Unit and
     * the Any() inside the loop is discarded.
     */
    fun setPrivacy2(reqData: List<LocationShareState>): Observable<Any> {
        return ApiClient2.createService(ApiService::class.java).setPrivacy(reqData).map {
            for (action: LocationShareState in reqData) {
                applyPrivacy(action)
                Any()
            }
        }
    }

    /**
     * Runs on io. Friends are replaced from the server first, and only after that are the request
     * records reloaded from file.
     */
    fun syncFriends(): Observable<Any> {
        val api = ApiClient2.createService(ApiService::class.java)
        return api.getFriends()
            .map {
                handleFriendListResponse(it)
                Any()
            }
            .map { p ->
                loadFriendRequestsFromLocal()
                Any()
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Emits true when friends are already in memory or were read from file. It emits false when
     * the file is missing or yields no text. A file holding an empty list gives true with the list
     * still empty, so the next call reads the file again.
     */
    fun initFriendsIfEmpty(): Observable<Boolean> {
        return Observable.just(1).map { res ->
            var localResult = true
            if (friendsList.isEmpty()) {
                val friends = loadFriendsFromFile()
                DaltaviaLog.debug(TAG, "init local date = $friends")
                if (friends == null) {
                    DaltaviaLog.debug(TAG, "initLocalData ,read friends is null")
                    localResult = false
                } else {
                    replaceFriends(friends)
                    sortFriendsList()
                    DaltaviaLog.debug(TAG, "initLocalData ,success size = ${friendsMap.size}")
                }
            } else {
                DaltaviaLog.debug(TAG, "friend is already load")
            }
            localResult
        }

    }

    /**
     * Not synchronized itself. Callers either hold the lock or run it right after replaceFriends.
     */
    private fun sortFriendsList() {
        Collections.sort(friendsList, FriendsItemBean.DisplayNameComparator())
    }

    private fun createDefaultPrivacy(): HidingData {
        val privacy = HidingData()
        privacy.mode = "ACCURATE"
        return privacy
    }

    /**
     * A null list is ignored. All three indexes are cleared and rebuilt, and deletedFriendsMap is
     * left alone. If two beans share a uid, the later one wins in the map while the list keeps
     * both. The list is not sorted here; callers sort afterwards.
     */
    @Synchronized
    private fun replaceFriends(newFriendsList: List<FriendsItemBean>?) {
        if (newFriendsList != null) {
            friendsList.clear()
            friendsMap.clear()
            friendsByNickname.clear()
            friendsList.addAll(newFriendsList)
            for (userInfo in newFriendsList) {
                // Each bean's disable record is refreshed as it is loaded.
                userInfo.privacy.refreshDisableExpiry()
                friendsMap[userInfo.uid] = userInfo
                if (!TextUtils.isEmpty(userInfo.phoneNumber)) {
                    // Only beans with a non-empty phone number get a phone-hash key.
                    friendsByNickname[ContactsImporter.hashPhone(userInfo.phoneNumber)] = userInfo
                }
            }
        }
    }

    /**
     * Serializes the list to JSON, encrypts it with CryptoUtils, and writes it to the file for the
     * current login uid. A missing file is only logged. An IOException is logged and not rethrown.
     */
    private fun saveFriendsToFile(friendsList: List<FriendsItemBean>?) {
        val friendsText = mGson.toJson(friendsList)
        val file: File = getFriendsFile(LoginManager.getUid())

        if (!file.exists()) {
            DaltaviaLog.debug(TAG, "$file -- not exists")
        }

        try {
            FileUtils.writeFile(CryptoUtils.encrypt(friendsText), file)
        } catch (e: IOException) {
            DaltaviaLog.logException(TAG, e)
        }

    }

    /**
     * Returns null when the file is missing, its text is null, or reading throws an IOException.
     * Lenient parsing accepts slightly malformed JSON.
     */
    private fun loadFriendsFromFile(): List<FriendsItemBean>? {
        val file = getFriendsFile(LoginManager.getUid())
        var ret: List<FriendsItemBean>? = null
        if (!file.exists()) {
            DaltaviaLog.debug(TAG, "$file -- not exists")
        } else {
            try {
                val friendsText = readFileContent(file)
                if (friendsText != null) {
                    val reader = JsonReader(StringReader(friendsText))
                    reader.isLenient = true
                    val friends = mGson.fromJson<List<FriendsItemBean>>(reader, object : TypeToken<List<FriendsItemBean>>() {}.type)
                    for (userInfo3 in friends) {
                        // Friends flagged checked in the file are registered as robot uids.
                        if (userInfo3.checked) {
                            RobotManager.robotUids.add(userInfo3.uid)
                        }
                        if (userInfo3.privacy == null) {
                            userInfo3.privacy = createDefaultPrivacy()
                        }
                    }
                    ret = friends.toMutableList()
                }
            } catch (e: IOException) {
                DaltaviaLog.logException(TAG, e)
            }

        }
        return ret
    }

    private fun readFileContent(file: File): String? {
        // Newlines are stripped before decryption, so line breaks in the stored text do not reach
        // CryptoUtils.decrypt.
        val uncryptContent = FileUtils.readFile(file) ?: return null
        return CryptoUtils.decrypt(uncryptContent.replace("\n", ""))
    }

    private fun getFriendsFile(uid: String): File {
        // The name is "n" plus "f-" plus the MD5 of the uid, so each login uid gets its own file.
        // For example, uid "42" gives filesDir/nf- followed by Md5Utils.stringMd5("42").
        val path = StartupGate.getInstance().context.filesDir.toString() + File.separator + "n" + LOCAL_FILE_PREFIX + Md5Utils.stringMd5(uid)
        DaltaviaLog.debug(TAG, "path $path")
        return File(path)
    }

    private fun getFriendRequestFile(uid: String): File {
        // The same scheme with the "frequest-" prefix and no leading "n".
        val path = StartupGate.getInstance().context.filesDir.toString() + File.separator + REQUEST_FILE_PREFIX + Md5Utils.stringMd5(uid)
        DaltaviaLog.debug(TAG, "path $path")
        return File(path)
    }

    @Synchronized
    fun getFriendAvatarUrl(uid: String): String? {
        val user = friendsMap[uid]
        return user?.headImgUrl
    }

    @Synchronized
    fun getFriendBean(uid: String): FriendsItemBean? {
        return friendsMap[uid]
    }

    @Synchronized
    fun isFriend(uid: String): Boolean {
        return friendsMap.containsKey(uid)
    }

    /**
     * Changes only the in-memory bean. Nothing is saved and no listener is told.
     */
    @Synchronized
    fun updateMyRemark(uid: String, myRemark: String) {
        DaltaviaLog.debug(TAG, "updateMyRemarkByFriend uid = $uid , myRemark = $myRemark")
        val userInfo = friendsMap[uid]
        if (userInfo != null) {
            userInfo.myRemark = myRemark
        }
    }

    /**
     * Marks each of the other user's friends with a status. A current friend gets status two, the
     * signed-in user gets status three, and anyone else gets status zero and is counted. For
     * example, [my friend A, me, B] gives a count of 1. A null friends list yields an empty list
     * and 0. Missing data throws.
     */
    fun getOthersFriends2(uid: String): Observable<Pair<ArrayList<OthersFriendBean>, Int>> {
        return ApiClient2.createService(ApiService::class.java).getOthersFriends(uid).map {
            val othersFriends = ArrayList<OthersFriendBean>()
            val getOthersFriendsResp = it.data
            var canAddCount = 0
            getOthersFriendsResp!!.friends?.forEach { othersFriend ->
                if (isFriend(othersFriend.uid)) {
                    othersFriend.status = OthersFriendBean.getStatusTwo()
                } else {
                    if (othersFriend.uid == LoginManager.getUid()) {
                        othersFriend.status = OthersFriendBean.getStatusThree()
                    } else {
                        othersFriend.status = OthersFriendBean.getStatusZero()
                        canAddCount++
                    }
                }
                othersFriends.add(othersFriend)
            }
            // The list is sorted by nickname after the statuses are set, so the count does not
            // depend on order.
            java.util.Collections.sort(othersFriends, OthersFriendBean.NickNameComparator())
            return@map Pair(othersFriends, canAddCount)
        }
    }

    fun updateFriendRemark2(remark: FriendRemarkBean): Observable<Boolean> {
        val list = arrayListOf(remark)
        return ApiClient2.createService(ApiService::class.java).updateFriendRemark(list).map {
            // Only status 200 counts as success. Any other status emits false rather than an
            // error.
            if (it.status == 200) {
                true
            } else {
                false
            }
        }
    }

    /**
     * Clears the in-memory friends and deletes the file for whatever uid LoginManager returns at
     * call time. deletedFriendsMap, cachedUsers and the request file are left untouched.
     */
    @Synchronized
    fun clearFriends() {
        friendsList.clear()
        friendsMap.clear()
        friendsByNickname.clear()
        val filepath = getFriendsFile(LoginManager.getUid())
        if (filepath.exists()) {
            DaltaviaLog.debug(TAG, "delete local friends data ")
            filepath.delete()
        }
    }

    fun searchFriend2(phoneNumber: String): Observable<ApiResponse<SearchFriendBean>> {
        val api = ApiClient2.createService(ApiService::class.java)
        return api.searchFriend(phoneNumber)
    }

    fun orderServerToRecommend2() {
        val api = ApiClient2.createService(ApiService::class.java)
        // Fire-and-forget: success and failure are only logged.
        api.orderServerToRecommend().subscribeOn(Schedulers.io()).subscribe({
            DaltaviaLog.debug(TAG, "order server to recommend success")
        }, {
            DaltaviaLog.logException(TAG, it)
        })
    }

    /**
     * Writes the whole cachedUsers map as encrypted JSON to the request file for the current login
     * uid. An IOException is logged and dropped.
     */
    internal fun saveFriendRequests() {
        val usersText = mGson.toJson(cachedUsers)
        val file: File = getFriendRequestFile(LoginManager.getUid())

        if (!file.exists()) {
            DaltaviaLog.debug(TAG, "$file -- not exists")
        }

        try {
            FileUtils.writeFile(CryptoUtils.encrypt(usersText), file)
        } catch (e: IOException) {
            DaltaviaLog.logException(TAG, e)
        }

    }

    /**
     * Drops records for current friends and for the signed-in user. It also drops records that are
     * null, have an empty friendUid, or have msgType <= 0. For example, {a: friend, b: msgType 0,
     * c: valid} leaves only c. The file is saved once if anything was removed, and a copy is
     * returned.
     */
    fun cleanupFriendRequests(): HashMap<String, FriendRequestMsgRecordBean> {
        var cleaned = false
        val requestUids = cachedUsers.keys
        for (requestUid in requestUids) {
            if (isFriend(requestUid) || LoginManager.getUid() == requestUid) {
                cachedUsers.remove(requestUid)
                cleaned = true
            } else {
                val cachedUser = cachedUsers[requestUid]
                if (cachedUser == null || TextUtils.isEmpty(cachedUser.friendUid) || cachedUser.msgType <= 0) {
                    cachedUsers.remove(requestUid)
                    cleaned = true
                }
            }
        }
        if (cleaned) {
            saveFriendRequests()
        }
        return HashMap(cachedUsers)
    }

    fun initRequestAndRecommendSet() {
        if (!requestSetLoaded) {
            val setStr = PrefsManager.getString("request_and_recommend_friend")
            if (!TextUtils.isEmpty(setStr)) {
                requestAndRecommendSet = mGson.fromJson<HashSet<String>>(setStr, object : TypeToken<HashSet<String>>() {}.type)
            }
            // Covers Gson returning null, as it does for the JSON text "null".
            if (requestAndRecommendSet == null) {
                requestAndRecommendSet = HashSet()
            }
            requestSetLoaded = true
        }
    }


    /**
     * Preferences are rewritten only when the uid was not already in the set.
     * removeRequestAndRecommendUid below follows the same rule for removal.
     */
    fun addRequestAndRecommendUid(uid: String) {
        initRequestAndRecommendSet()
        if (!requestAndRecommendSet.contains(uid)) {
            requestAndRecommendSet.add(uid)
            saveRequestAndRecommendSet()
        }
    }

    fun removeRequestAndRecommendUid(uid: String) {
        initRequestAndRecommendSet()
        if (requestAndRecommendSet.contains(uid)) {
            requestAndRecommendSet.remove(uid)
            saveRequestAndRecommendSet()
        }
    }

    fun saveRequestAndRecommendSet() {
        PrefsManager.putString("request_and_recommend_friend", mGson.toJson(requestAndRecommendSet))
    }


    private fun runOnMainThread(runnable: Runnable) {
        // The runnable is posted even when the caller is already on the main thread, so listeners
        // always run later.
        mainHandler.post(runnable)
    }

    /**
     * Requires data to be a FriendListResp with non-null friends and robotUids, or it throws.
     * Robot uids are added to the existing set, which is never cleared here, while robotMap is
     * rebuilt. For example, three friends with one empty nickname keep two.
     */
    private fun handleFriendListResponse(resp: ApiResponse<*>) {
        val fListResp: FriendListResp = resp.data as FriendListResp
        var friendsFromResp = fListResp.friends!!
        RobotManager.robotUids.addAll(fListResp.robotUids!!)
        RobotManager.robotMap.clear()
        val robotList = fListResp.robots
        if (robotList != null) {
            for (robot in robotList) {
                RobotManager.robotMap[robot.uid] = robot
            }
        }
        friendsFromResp = friendsFromResp
            .filter { !TextUtils.isEmpty(it.uid) && !TextUtils.isEmpty(it.nickName) }
        // An empty result leaves the local list and its file unchanged.
        if (!friendsFromResp.isEmpty()) {
            for (friend in friendsFromResp) {
                DaltaviaLog.verbose(TAG, "you have friend on our server: " + friend
                    .nickName + " " + friend.uid)
                if (friend.privacy == null) {
                    friend.privacy = createDefaultPrivacy()
                }
            }
            replaceFriends(friendsFromResp)
            // Saved before sorting, so the file keeps the server's order.
            saveFriendsToFile(friendsFromResp)
            sortFriendsList()
        } else {
            DaltaviaLog.debug(TAG, "you have no friends")
        }
    }

    /**
     * Replaces cachedUsers with the file's contents. A missing file or empty text leaves
     * cachedUsers unchanged, and an IOException is logged.
     */
    fun loadFriendRequestsFromLocal() {
        DaltaviaLog.debug(TAG, "initFriendRequestMsgFromLocal")
        val file = getFriendRequestFile(LoginManager.getUid())
        if (!file.exists()) {
            DaltaviaLog.debug(TAG, "$file -- not exists")
        } else {
            try {
                val friendUsersText = readFileContent(file)
                if (!TextUtils.isEmpty(friendUsersText)) {
                    val map = mGson.fromJson<HashMap<String, FriendRequestMsgRecordBean>>(friendUsersText, object : TypeToken<HashMap<String, FriendRequestMsgRecordBean>>() {}.type)
                    cachedUsers.clear()
                    cachedUsers.putAll(map)
                }
            } catch (e: IOException) {
                DaltaviaLog.logException(TAG, e)
            }

        }
    }

}
