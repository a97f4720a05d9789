/*
 * Wraps the Tencent IM SDK for the whole app. It logs in, reusing a cached signature while it is
 * still valid, configures the SDK user settings and offline push, keeps the friend and stranger
 * conversation maps, and routes each incoming message to listener lists, notifications, read marks
 * and the launcher badge. Incoming messages enter through handleNewMessage, which files the
 * conversation and hands each element to the text, image, face or custom branch; it then updates
 * the last message, the read state, the conversation listeners and vibration. Sends go through
 * sendText, sendImages and sendFace. Faces that fail to send are cached, at most three and
 * persisted as JSON, and are resent on the next send or on reconnect. Listener lists match
 * functions by equality, so a caller must pass the same function instance to remove a listener it
 * added.
 */
package com.here.chat.logic.manager

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.greendao.gen.PhotoEntityDao
import com.here.chat.R
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.CustomMessageData
import com.here.chat.common.hereapi.bean.UserInfo3 as FriendInfo
import com.here.chat.common.hereapi.bean.GuardAutoSosData
import com.here.chat.common.hereapi.bean.GuardStartData
import com.here.chat.common.hereapi.bean.BindPushTokenReq as HuaWeiPushTokenBody
import com.here.chat.common.hereapi.bean.ImSigData as ImLoginData
import com.here.chat.common.hereapi.bean.VoiceReportData
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.DisplayNameUtil
import com.here.chat.common.utils.ImageUtils
import com.here.chat.common.text.PrefUtils
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.login.bean.ImLoginInfo
import com.here.chat.util.VibrationUtil
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Stopwatch
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMFaceElem
import com.tencent.imsdk.TIMFriendshipSettings
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMImageUploader
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMMessageOfflinePushSettings
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMOfflinePushSettings
import com.tencent.imsdk.TIMOfflinePushToken
import com.tencent.imsdk.TIMRefreshListener
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMUserConfig
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.ext.message.TIMConversationExt
import com.tencent.imsdk.ext.message.TIMManagerExt
import com.tencent.imsdk.ext.message.TIMMessageReceiptListener
import com.tencent.imsdk.ext.message.TIMUserConfigMsgExt
import com.tencent.imsdk.ext.sns.TIMUserConfigSnsExt
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import me.leolin.shortcutbadger.ShortcutBadger
import java.io.File
import java.io.UnsupportedEncodingException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 *  IM管理类
 */
object IMSDKManager {

    /**
     * Cap on the failed-face cache: cacheFailedFace drops the oldest entry once the list grows
     * past this size.
     */
    private val MAX_FAILED_FACE_CACHE = 3
    /**
     * Bound to the main looper, so every Runnable given to post or runOnMainThread runs on the UI
     * thread whatever thread calls it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 好友 会话列表
    internal val conversationMap: ConcurrentHashMap<String, TIMConversation> = ConcurrentHashMap()
    // 陌生人 会话列表
    internal val strangerConversationMap: ConcurrentHashMap<String, TIMConversation> = ConcurrentHashMap()

    // 表情发送失败的缓存列表
    internal val faceSendFailList: LinkedList<FaceSendFailBean> = LinkedList()

    /**
     * Receives the peer, face index and count of a face message whose index FaceManager knows, and
     * only while the app is in the foreground.
     */
    private val unreadListeners: LinkedList<(id: String, index: Int, count: Int) -> Unit> = LinkedList()
    /**
     * Receives text messages from friends that pass the read and chatting checks in
     * handleNewMessage.
     */
    private val textListeners: LinkedList<(id: String, chatItem: ChatAdapterItem) -> Unit> = LinkedList()
    /**
     * Receives faces whose index FaceManager doesn't know. It also receives the message kinds that
     * handleUnknownMsg shows in the foreground.
     */
    private val faceListeners: LinkedList<(id: String, chatItem: ChatAdapterItem) -> Unit> = LinkedList()
    /**
     * Receives image messages that pass the read and chatting checks. No friend check is made
     * first.
     */
    private val imageListeners: LinkedList<(id: String, chatItem: ChatAdapterItem) -> Unit> = LinkedList()
    /**
     * Receives custom messages of type ADD_FRIEND (1), CONFIRM_FRIEND (2) and RECOMMEND_FRIEND
     * (3). These are not marked read here, so the listener decides when that happens.
     */
    private val messageExtListeners: LinkedList<(id: String, type: Int, message: TIMMessage, it: CustomMessageData) -> Unit> = LinkedList()
    /**
     * Called with the peer and conversation whenever a conversation's last message or read state
     * changes. setConversationRead calls these directly; all other paths go through
     * dispatchConversationChange's filter.
     */
    private val conversationChangeListeners: LinkedList<(id: String, conversation: TIMConversation) -> Unit> = LinkedList()

    // 监听好友添加
    private val onFriendAddedListener: (FriendInfo) -> Unit = FriendAddedListener
    // 新消息
    private val messageListener: TIMMessageListener = NewMessageListener()

    /**
     * Shared parser for custom message payloads and for the JSON of the failed-face cache.
     * saveImSig, loginToTIM and the BLOCK_ACCOUNT log use fresh Gson instances instead.
     */
    internal val gson = Gson()
    /**
     * Turned off for good after the first failed ShortcutBadger call, so later unread changes stop
     * trying to set the badge.
     */
    private var shortcutBadgeEnabled = true

    /**
     * Volatile because SDK callbacks and Rx worker threads write the status while the UI thread
     * reads it. logout resets it to INIT.
     */
    @Volatile
    private var loginStatus: LOGIN_STATUS = LOGIN_STATUS.INIT

    // 好友位置、定位状态回调 (LocationManager2)
    private var friendLocationCallback: ((String, ChatAdapterItem) -> Unit)? = null
    /**
     * Stored here only; callers read it back through getStatusCallback.
     */
    private var statusCallback: ((String, Int, Int) -> Unit)? = null
    /**
     * One slot shared by the paths, image and photo-send getters below, so setting it through one
     * name replaces it for all three.
     */
    private var imagePathsCallback: ((List<String>) -> Unit)? = null

    fun getLoginStatus() = loginStatus

    fun setLoginStatus(status: LOGIN_STATUS) {
        loginStatus = status
    }

    /**
     * Call once at application start, so offline pushes that arrive before login still reach
     * LoginManager.handleOfflinePush.
     */
    fun init(application: Application) {
        registerOfflinePushListener(application)
    }

    /**
     * Same as runOnMainThread. The runnable is queued, not run inline, even when the caller is
     * already on the main thread.
     */
    fun post(runnable: Runnable) = runOnMainThread(runnable)

    /**
     * Returns a cold Observable. The login task runs only when something subscribes to it.
     */
    fun loginTim(id: String, sig: String) = loginToTim(id, sig)

    /** The IM signature is fetched or taken from the cache in loginToTIM; this step hands on the cached one. */
    fun requestImSig(): Any = PrefUtils.getString("login_im_sig")

    /**
     * Turns on offline push for the whole account; setOfflinePushSettings sets the text of each
     * single message.
     */
    fun initOfflinePush() = enableOfflinePush()

    /**
     * The certificate id tells the SDK which push channel the token belongs to;
     * bindXiaoMiPushToken passes a fixed one.
     */
    fun setOfflinePushToken(certificateId: Long, token: String) = setPushToken(certificateId, token)

    /** After the IM login: message listener, failed faces, friend-added listener and the local conversations. */
    fun initImData(): Observable<Any> = Observable.fromCallable(AddMessageListenerTask.instance)
            .map { FaceSendFailRestoreTask.call() }
            .flatMap { syncConversations() }
            .map<Any> { registerFriendAddedListener() }

    /**
     * Runs the same LocalConversationLoader that fetchConversationsAsync schedules. This one does
     * no scheduling, so the subscriber chooses the thread.
     */
    fun syncConversations(): Observable<Any> = Observable.fromCallable<Any>(LocalConversationLoader)

    /**
     * Replays every friend conversation that has a last message through the dispatch filter, so
     * listeners attached late still see each conversation once.
     */
    fun initConversations() = conversationMap.values.forEach { MessageUtils.getLastMessage(it)?.let { m -> dispatchConversationChange(it.peer, m) } }

    /**
     * Any faces cached while the connection was down are resent as soon as the SDK reports a
     * connection.
     */
    fun onImConnected() = resendFailedFaces()

    /**
     * Same map as strangerConversationMap: conversations whose sender was not a friend when the
     * message arrived.
     */
    internal val pendingConversations get() = strangerConversationMap

    /**
     * Subject to the same elementCount and shouldNotify filter as any other conversation change.
     */
    fun updateLastMessage(uid: String, message: TIMMessage) = dispatchConversationChange(uid, message)

    /**
     * Both overloads pass this object as the manager argument, so the handlers run on the
     * singleton itself.
     */
    fun handleNewMessage(timMessage: TIMMessage) = handleNewMessage(this, timMessage)

    fun handleTimMessage(timMessage: TIMMessage) = handleNewMessage(this, timMessage)

    /**
     * Marks one message read. On success the listeners hear of it and the badge is recounted.
     */
    fun markRead(timMessage: TIMMessage) = setMessageRead(timMessage)

    /**
     * Marks the whole conversation read. Its listeners are called without the shouldNotify filter.
     */
    fun markRead(conversation: TIMConversation) = setConversationRead(conversation)

    /**
     * The Int passed to the listener is 1 for ADD_FRIEND, 2 for CONFIRM_FRIEND and 3 for
     * RECOMMEND_FRIEND; handleCustomMsg fixes these numbers.
     */
    fun addMessageListener(listener: (id: String, type: Int, message: TIMMessage, it: CustomMessageData) -> Unit) = addMessageExtListener(listener)

    /**
     * Only stored here. Callers fetch it again through getFriendLocationCallback, and passing null
     * clears it.
     */
    fun setFriendLocationCallback(callback: ((String, ChatAdapterItem) -> Unit)?) {
        friendLocationCallback = callback
    }

    fun getFriendLocationCallback() = friendLocationCallback

    fun setStatusCallback(callback: ((String, Int, Int) -> Unit)?) {
        statusCallback = callback
    }

    fun getStatusCallback() = statusCallback

    /**
     * Returns a new LinkedList copy of the friend conversations, so changing the list doesn't
     * touch conversationMap.
     */
    fun getConversations() = getConversationList()

    /**
     * Returns only friend peers whose conversation has more than zero unread messages. Stranger
     * conversations are never counted.
     */
    fun getUnreadPeers() = getUnreadConversationPeers()

    fun hasUnreadMsg(uid: String) = hasUnreadMessages(uid)

    /**
     * Passing null clears the slot shared by the three getters below.
     */
    fun setPathsCallback(callback: ((List<String>) -> Unit)?) {
        imagePathsCallback = callback
    }

    fun getImagePathsCallback() = imagePathsCallback

    fun imageCallback() = imagePathsCallback

    fun getPhotoSendCallback() = imagePathsCallback

    /** The picker screens compress the chosen images first; the new paths go to the paths callback. */
    fun sendImageMessages(paths: List<String>) = compressImages(paths)

    /**
     * Has no conversation; it only compresses. The caller sends the returned paths itself.
     */
    fun sendPhotoPaths(paths: List<String>) = compressImages(paths)

    /**
     * Copies the compressed list into an ArrayList for callers that need that concrete type.
     */
    fun sendImages(paths: List<String>): Observable<ArrayList<String>> = compressImages(paths).map { ArrayList(it) }

    /**
     * Returns the chat items at once, before any upload ends; ok or fail is called later for each
     * image.
     */
    fun sendImageMessages(conversation: TIMConversation, filePaths: List<String>, onProgress: (Int, TIMMessage) -> Unit,
                          ok: (ChatAdapterItem) -> Unit, fail: (Int, String, Long) -> Unit) = sendImages(conversation, filePaths, onProgress, ok, fail)

    /**
     * Copies each page into a mutable list. The other arguments pass through to getLocalMessages
     * unchanged.
     */
    fun getMessages(conversation: TIMConversationExt, count: Int, msg: TIMMessage?, ok: (MutableList<ChatAdapterItem>, TIMMessage?, Boolean) -> Unit,
                    fail: (Int, String, Long) -> Unit, excludeSelf: Boolean) =
            getLocalMessages(conversation, count, msg, { items, next, reload -> ok(items.toMutableList(), next, reload) }, fail, excludeSelf)

    /**
     * Answers asynchronously with TXT or FACE; see checkUnreadType for how the type is chosen.
     */
    fun fetchUnread(uid: String, callback: (ChatType) -> Unit) = checkUnreadType(uid, callback)

    /**
     * Registers a text listener. Removing it later takes the same function instance.
     */
    fun addMessageListener(listener: (String, ChatAdapterItem) -> Unit) = addTextListener(listener)

    /**
     * The remove uses equals, and for a lambda that means identity, so a newly written lambda
     * removes nothing.
     */
    fun removeMessageListener(listener: (String, ChatAdapterItem) -> Unit) = removeTextListener(listener)

    // The chat view's names: a face with its count is an "unread" event; a face without a known
    // picture or a message of another kind comes as a chat item through the face listeners.
    fun addFaceListener(listener: (String, Int, Int) -> Unit) = addUnreadListener(listener)

    /**
     * Removes from the counted-face (unread) list, not the chat-item face list; the parameter
     * types decide which overload is called.
     */
    fun removeFaceListener(listener: (String, Int, Int) -> Unit) = removeUnreadListener(listener)

    /**
     * The unknown-message listener and the face listener share one list, faceListeners.
     */
    fun addUnknownListener(listener: (String, ChatAdapterItem) -> Unit) = addFaceListener(listener)

    /**
     * Removes from faceListeners, the same list that removeFaceListener with a chat-item function
     * uses.
     */
    fun removeUnknownListener(listener: (String, ChatAdapterItem) -> Unit) = removeFaceListener(listener)

    // 消息/消息回执相关
    private val receiptListeners = LinkedList<TIMMessageReceiptListener>()

    // 未读相关
    var unreadCallback: ((List<String>) -> Unit)? = null

    // 消息回执
    private val receiptListener: TIMMessageReceiptListener = MessageReceiptDispatcher.instance

    /**
     * Posts without a delay. A runnable posted before the looper ends runs in order after the work
     * already queued.
     */
    fun runOnMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    /**
     *  缓存IM登录签名，提前20天视为过期
     */
    fun saveImSig(id: String, data: ImLoginData) {
        // Saved as JSON under the same preference key that loginToTIM and requestImSig read.
        val imLoginInfo = ImLoginInfo()
        imLoginInfo.uid = id
        imLoginInfo.imSig = data.sig
        // Stored with the signature. loginToTIM refuses any cached signature whose appId differs
        // from this same constant.
        imLoginInfo.appId = 1400038057
        // expireTime is read as seconds and 1728000 seconds is 20 days. Example: expireTime
        // 15552000 (180 days) gives now + 13824000000 ms, 160 days ahead; if expireTime is under
        // 20 days the entry is already stale.
        imLoginInfo.expirationTime = System.currentTimeMillis() + (data.expireTime - 1728000L) * 1000L
        PrefUtils.putString("login_im_sig", Gson().toJson(imLoginInfo))
    }

    /**
     *  消息监听的监听
     */
    fun createMessageListenerObservable(): Observable<*> {
        // Builds a new Observable on each call that runs the shared task. Nothing happens until it
        // is subscribed.
        return Observable.fromCallable(AddMessageListenerTask.instance)
    }

    /**
     * setUserConfig runs on subscription on the subscriber's thread; the three mappers then run in
     * this order on its result.
     */
    fun initAndLoginObservable(timRefreshListener: TIMRefreshListener): Observable<Any> {
        return Observable.fromCallable(Callable {
            setUserConfig(timRefreshListener)
        })
                .flatMap(ReloadGroupMapper)
                .map(ReloadStatusMapper)
                .map(ReloadInitMapper)
    }

    /**
     *   登录并初始化IM
     */
    fun loginAndInit(timRefreshListener: TIMRefreshListener) {
        // Subscribes on an io thread and delivers on the main thread. initImStorage runs only
        // after the whole chain succeeds, and errors go to ErrorLogConsumer.
        Observable.fromCallable(Callable {
            setUserConfig(timRefreshListener)
        })
                .flatMap(UnitToGroupMapper)
                .map(UnitToInitMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Unit> {
                    // Runs on the main thread. The same refresh listener passed to setUserConfig
                    // is handed on to the local conversation load.
                    IMSDKManager.initImStorage(timRefreshListener)
                }, ErrorLogConsumer)
    }

    /**
     *  初始化IM本地存储
     */
    fun initImStorage(timRefreshListener: TIMRefreshListener) {
        // The uid is used only for the log; initStorage below reads LoginManager.getUid() again.
        val uid = LoginManager.getUid();
        DaltaviaLog.debug("IMSDKManager", "init im form storage , id = " + uid)
        val at = TIMManagerExt.getInstance()
        at.initStorage(LoginManager.getUid(), object : TIMCallBack {
            override fun onError(code: Int, desc: String?) {
                DaltaviaLog.debug("IMSDKManager", "init im form storage failed , code = " + code + " , msg = " + desc)
            }

            override fun onSuccess() {
                DaltaviaLog.debug("IMSDKManager", "init im form storage success")
                // Only a successful storage init loads the conversations. On error it is only
                // logged, and no conversation load starts from here.
                IMSDKManager.fetchConversationsAsync(timRefreshListener)
            }
        })
    }
    /**
     *  设置离线推送的token
     */
    fun setPushToken(certificateId: Long, token: String) {
        // The token is stored asynchronously. Success and failure are only logged, and no caller
        // learns the result.
        DaltaviaLog.debug("IMSDKManager", "setPushToken certificateId = " + certificateId)
        val push = TIMOfflinePushToken(certificateId, token)
        TIMManager.getInstance().setOfflinePushToken(push, object : TIMCallBack {
            override fun onSuccess() {
                DaltaviaLog.debug("IMSDKManager", "setPushToken onSuccess")
            }

            override fun onError(p0: Int, p1: String?) {
                DaltaviaLog.debug("IMSDKManager", "setPushToken onError $p0 $p1")
            }
        })
    }

    /**
     *  消息的离线推送设置
     */
    private fun setOfflinePushSettings(timMessage: TIMMessage, text: String, peer: String) {
        // Gives each message a push text and extras before it is sent. Call it before sendMessage,
        // or the settings never reach the server.
        val settings = TIMMessageOfflinePushSettings()
        settings.setEnabled(true)
        val selfName = LoginManager.getNickName()
        val friendInfo = FriendManager.getFriendItem(peer)
        val remarkName = friendInfo?.myRemark
        // Example: with a remark "R" for the peer and text "hi" the push reads "R: hi". With no
        // remark, the current user's nickname comes before the text.
        settings.setDescr((if (!TextUtils.isEmpty(remarkName)) remarkName else selfName) + ": " + text)
        val ext = JSONObject()
        try {
            // Puts the sender's own uid in the push extras as UTF-8 JSON. If building it throws,
            // the message is sent with the other settings anyway.
            ext.put("FRIEND_UID", LoginManager.getUid())
            settings.setExt(ext.toString().toByteArray(Charsets.UTF_8))
        } catch (e: JSONException) {
            DaltaviaLog.logException("IMSDKManager", e)
        } catch (e: UnsupportedEncodingException) {
            DaltaviaLog.logException("IMSDKManager", e)
        }
        val androidSettings = TIMMessageOfflinePushSettings.AndroidSettings()
        androidSettings.setTitle(StartupGate.getInstance().context.getString(R.string.app_name))
        // Custom mode together with a sound from this package's resources. The number in the URI
        // is used as a raw resource id.
        androidSettings.setNotifyMode(TIMMessageOfflinePushSettings.NotifyMode.Custom)
        androidSettings.setSound(Uri.parse("android.resource://" + StartupGate.getInstance().context.packageName
                + "/2131492920"))
        settings.setAndroidSettings(androidSettings)
        val iosSettings = TIMMessageOfflinePushSettings.IOSSettings()
        iosSettings.setBadgeEnabled(true)
        iosSettings.setSound("Emoctions.bundle/Sounds/msg_note.aac")
        // Only the settings object built above is attached to the message.
        timMessage.setOfflinePushSettings(settings)
    }

    /**
     *  IM用户配置
     */
    fun setUserConfig(timRefreshListener: TIMRefreshListener) {
        // Each login builds a fresh config with new status, connection and refresh listeners, and
        // the refresh listener passed in reaches the SDK through RefreshConversationListener.
        val userConfig = TIMUserConfig()
        userConfig.setUserStatusListener(UserStatusListener())
        userConfig.setFriendshipSettings(TIMFriendshipSettings())
        userConfig.setConnectionListener(ConnectionListener())
        userConfig.setRefreshListener(RefreshConversationListener(timRefreshListener))
        // Each extension wraps the one before it. Only the outermost object, action, reaches
        // setUserConfig, and it carries every setting made on the inner ones.
        val friendUserConfig = TIMUserConfigSnsExt(userConfig)
        friendUserConfig.enableFriendshipStorage(true)
        val action = TIMUserConfigMsgExt(friendUserConfig)
                .enableReadReceipt(true)
        // Read receipts are turned on. Recent contacts are turned off, so conversations come from
        // local storage, which loadConversations reads.
        action.enableRecentContact(false)
        // The same singleton dispatcher is set on every login, so receipt handling doesn't depend
        // on which config object is current.
        action.setMessageReceiptListener(receiptListener)
        TIMManager.getInstance().setUserConfig(action)
    }

    fun registerOfflinePushListener(application: Application) {
        // The notification itself is not read. Any offline push makes LoginManager handle it with
        // the application context.
        TIMManager.getInstance().setOfflinePushListener { notification ->
            DaltaviaLog.debug("IMSDKManager", "registerQalProgressMsgListener recv offline push")
            LoginManager.handleOfflinePush(application)
        }
    }

    fun registerFriendAddedListener() {
        // Adds the same stored function each time. Whether a repeat add is skipped is decided by
        // FriendManager.
        FriendManager.addFriendAddedListener(onFriendAddedListener)
    }

    private fun loginTimWithSig(id: String, sig: String): Observable<Any> {
        // Cold: the task runs on the subscribing thread, once for each subscriber.
        return Observable.fromCallable(TimLoginTask(id, sig))
    }

    fun loginToTim(id: String, sig: String): Observable<Any> {
        return loginTimWithSig(id, sig)
    }
    /**
     *  登陆TIM
     */
    fun loginToTIM(): Observable<Any> {
        InitManager.getAppId()
        val id = LoginManager.getUid()
        // An empty preference, for example after logout, skips the cache and takes the server path
        // below.
        val imSigExpire = PrefUtils.getString("login_im_sig")
        var imSigInfo: ImLoginInfo? = null
        if (!TextUtils.isEmpty(imSigExpire)) {
            imSigInfo = Gson().fromJson(imSigExpire, ImLoginInfo::class.java)!!
            // 不是当前用户、已过期或不是当前 appId 产生的签名，置空
            if (id != imSigInfo.uid || imSigInfo.expirationTime < System.currentTimeMillis() || imSigInfo.appId != 1400038057) {
                imSigInfo = null
            }
        }

        // Either way the result is an Observable. Nothing here touches the network until the
        // returned chain is subscribed.
        val imSigToLogin = if (imSigInfo == null) {
            DaltaviaLog.debug("IMSDKManager", "onlineLoginToTIM im Sig From Server")
            // Fetches a new signature from the app's own server. ImSigLoginMapper turns that reply
            // into the TIM login.
            ApiClient2.createService(ApiService::class.java)
                    .imLogin(LoginManager.getUid())
                    .flatMap(ImSigLoginMapper.instance)
        } else {
            DaltaviaLog.debug("IMSDKManager", "onlineLoginToTIM im Sig From Local")
            loginTimWithSig(LoginManager.getUid(), imSigInfo.imSig!!)
        }

        // The stages run strictly in this order, each after the one before it emits. An error in
        // any stage skips the rest and reaches LoginFailureHandler before the subscriber.
        return imSigToLogin
                .map(ImStatusMapper.instance)
                .map(LoginStatusMapper.instance)
                .flatMap(XiaoMiPushTokenBinder.instance)
                .flatMap(LoadStateMapper.instance)
                .flatMap(ImMessageSyncMapper.instance)
                .flatMap(InviteLoader.instance)
                .flatMap(ConversationLoader.instance)
                .doOnError(LoginFailureHandler.instance)
    }
    /**
     *  小米 推送加载
     */
    fun bindXiaoMiPushToken(token: String) {
        // Unlike Huawei, this token goes straight to TIM with a fixed certificate id.
        setPushToken(2646L, token)
    }
    /**
     *  华为 推送加载
     */
    fun bindHuaWeiPushToken(token: String) {
        // The Huawei token goes to the app's own server, not to TIM. The result is handled on the
        // main thread by the two handler instances.
        ApiClient2.createService(ApiService::class.java)
                .bindHuaWeiPushToken(HuaWeiPushTokenBody(token))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(HuaweiTokenBindSuccessHandler.instance, HuaweiTokenBindErrorHandler.instance)
    }
    /**
     *  获取会话列表
     */
    fun getConversationMap(): ConcurrentHashMap<String, TIMConversation> {
        // Returns the live map, not a copy, so a caller's changes affect every reader.
        return conversationMap
    }
    /**
     *  设置离线push
     */
    fun enableOfflinePush() {
        // A new settings object with only the enabled flag set is sent to the SDK.
        val settings = TIMOfflinePushSettings()
        settings.isEnabled = true
        TIMManager.getInstance().setOfflinePushSettings(settings)
    }

    fun createLocalConversationObservable(): Observable<*> {
        // Despite its name, this runs FaceSendFailRestoreTask, the same step initImData runs
        // second.
        return Observable.fromCallable(FaceSendFailRestoreTask)
    }

    /**
     *  执行本地会话列表的业务
     */
    fun fetchConversationsAsync(timRefreshListener: TIMRefreshListener) {
        // The loader runs on an io thread. Its result goes to RefreshListenerConsumer on the main
        // thread, and errors are dropped by IgnoreErrorConsumer.
        Observable.fromCallable(LocalConversationLoader)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RefreshListenerConsumer(timRefreshListener), IgnoreErrorConsumer)
    }
    /**
     *       加载会话列表
     */
    fun loadConversations(timRefreshListener: TIMRefreshListener?) {
        // Reads every conversation the SDK holds locally and keeps only those whose peer is
        // non-empty and a current friend.
        val al = TIMManagerExt.getInstance().conversationList
        val co = ArrayList<TIMConversation>()
        for (c in al) {
            if (!c.peer.isNullOrEmpty() && FriendManager.isFriend(c.peer)) {
                co.add(c)
            }
        }

        DaltaviaLog.debug("IMSDKManager", "loadConversations ,size = " + co.size)
        // 加载每个会话的最近10条消息
        for (c in co) {
            // Asks for at most 10 local messages for each conversation, starting from the newest
            // anchor (null). Each result goes to its own callback holding that conversation.
            MessageUtils.getConversationExt(c).getLocalMessage(10, null, ConversationLoadCallback(c, timRefreshListener))
        }
    }

    /**
     * The live list, which resendFailedFaces and cacheFailedFace also change.
     */
    fun getFaceSendFailList(): LinkedList<FaceSendFailBean> {
        return faceSendFailList
    }

    fun getGson(): Gson {
        return gson
    }

    fun getMessageListener(): TIMMessageListener {
        return messageListener
    }

    /**
     * The live list. Adding to it directly skips the duplicate check that
     * addConversationChangeListener makes.
     */
    fun getConversationChangeListeners(): LinkedList<(String, TIMConversation) -> Unit> {
        return conversationChangeListeners
    }

    /**
     * The live stranger map that handleNewMessage writes for senders who are not friends.
     */
    fun getStrangerConversationMap(): ConcurrentHashMap<String, TIMConversation> {
        return strangerConversationMap
    }

    /**
     * The live list of receipt listeners. The SDK's receipts reach the dispatcher set in
     * setUserConfig, not this list.
     */
    fun getReceiptListeners(): LinkedList<TIMMessageReceiptListener> {
        return receiptListeners
    }

    /**
     * 退出登录，清理IM状态
     */
    fun logout() {
        // Clears the current chat and the sensitive ids, and overwrites the cached signature so
        // the next login fetches a new one. The conversation maps and listeners are kept.
        ChatStateManager.setCurrentChat(null)
        loginStatus = LOGIN_STATUS.INIT
        SensitiveMessageRecorder.clearSensitiveIds()
        PrefUtils.putString("login_im_sig", "")
    }

    /**
     *  加入会话列表
     */
    fun addConversation(timConversation: TIMConversation) {
        // ConcurrentHashMap.contains checks values, so the put is skipped only when this very
        // conversation object is already stored. Otherwise the entry under its peer is replaced.
        if (!conversationMap.contains(timConversation)) {
            conversationMap.put(timConversation.peer, timConversation)
        }
    }
    /**
     *   获取会话列表
     */
    fun getConversationList(): LinkedList<TIMConversation> {
        // Order follows the map's iteration, not message time.
        return LinkedList(conversationMap.values)
    }
    /**
     *  处理收到的新消息
     */
    fun handleNewMessage(manager: IMSDKManager, timMessage: TIMMessage) {
        // Holds the type of the last element handled. The read-marking switch below uses it, so in
        // a message with several elements the last one decides.
        var messageElem: TIMElemType = TIMElemType.Invalid

        // 如果用户还不是好友，将此消息的会话记录在陌生人会话列表中
        if (FriendManager.isFriend(timMessage.sender)) {
            conversationMap[timMessage.sender] = timMessage.conversation
        } else {
            strangerConversationMap[timMessage.sender] = timMessage.conversation
        }


        // Each element is handled in order. A Face or Custom element whose handler returns false
        // ends the whole method, which skips the last-message, read, badge and vibration steps.
        for (i in 0 until timMessage.elementCount.toInt()) {
            val elem = timMessage.getElement(i)
            var handled = false
            when (elem.type) {
                TIMElemType.Text -> {
                    // 处理文字消息
                    val textElem = elem as TIMTextElem
                    handled = true
                    // Text from a non-friend is marked read and never reaches listeners or
                    // notifications.
                    if (!FriendManager.isFriend(timMessage.conversation.peer)) {
                        IMSDKManager.setMessageRead(timMessage)
                        DaltaviaLog.debug("IMSDKManager", "handle text msg , is not friends")
                    } else {
                        var needNotify = true
                        // A message that is already read is shown again only if it comes from a
                        // robot or from the peer currently being chatted with. This stops replays
                        // of history from firing listeners.
                        if (MessageUtils.getMessageExt(timMessage).isRead() &&
                                !RobotManager.isRobotUid(timMessage.sender)) {
                            if (!ChatStateManager.isChatting(timMessage.conversation.peer)) {
                                DaltaviaLog.info("IMSDKManager", "receive text timMessage " +
                                        "text:" + textElem.text +
                                        " from " + timMessage.sender + ". " +
                                        "already read. and not chatting with him. not dispatch")
                                needNotify = false
                            } else {
                                DaltaviaLog.info("IMSDKManager", "receive text timMessage " +
                                        "text:" + textElem.text +
                                        " from " + timMessage.sender + ". " +
                                        "already read. but  chatting with him. dispatch message ")
                            }
                        } else {
                            DaltaviaLog.info("IMSDKManager", "receive text timMessage " +
                                    "text:" + textElem.text +
                                    " from " + timMessage.sender + " read:" + MessageUtils.getMessageExt(timMessage).isRead())
                        }

                        // Listeners always get the item. A notification and badge update follow
                        // only when the app is in the background and the friend has a nickname.
                        if (needNotify) {
                            val chatItem = buildChatItem(timMessage)
                            dispatchTextMsg(timMessage.sender, chatItem)
                            if (!InitManager.isForeground()) {
                                val friendInfo = FriendManager.getFriendItem(timMessage.sender)
                                // 没找到找到头像，不通知
                                if (friendInfo != null && friendInfo.nickName != null) {
                                    manager.applyShortcutBadge()
                                    val notificationModel =
                                            NotificationModel(friendInfo.headImgUrl, friendInfo.uid, friendInfo.showName, MessageUtils.getDisplayText(timMessage),
                                                    MessageUtils.getConversationExt(timMessage.conversation).getUnreadMessageNum().toInt())
                                    NotificationHelper.showMessageNotification(notificationModel)
                                }
                            }
                        }
                    }
                }

                TIMElemType.Image -> {
                    // 处理图片消息
                    val imageElem = elem as TIMImageElem
                    // Every incoming image is written to the photo store first, before the read
                    // check, whatever the sender.
                    PhotoManager.savePhoto(timMessage, false, "")
                    var needNotify = true
                    if (MessageUtils.getMessageExt(timMessage).isRead() &&
                            !RobotManager.isRobotUid(timMessage.sender)) {
                        if (!ChatStateManager.isChatting(timMessage.conversation.peer)) {
                            DaltaviaLog.info("IMSDKManager", "receive image timMessage" +
                                    " from " + timMessage.sender + ". " +
                                    "already read. and not chatting with him. not dispatch")
                            needNotify = false
                        } else {
                            DaltaviaLog.info("IMSDKManager", "receive image timMessage " +
                                    " from " + timMessage.sender + ". " +
                                    "already read. but  chatting with him. dispatch message ")
                        }
                    } else {
                        DaltaviaLog.info("IMSDKManager", "receive image timMessage " +
                                " from " + timMessage.sender + " read:" + MessageUtils.getMessageExt(timMessage).isRead())
                    }
                    handled = true

                    // The same rule as text: dispatch to the image listeners, and notify only in
                    // the background. No badge update is made here.
                    if (needNotify) {
                        val chatItem = buildChatItem(timMessage)
                        dispatchImageMsg(timMessage.sender, chatItem)
                        if (!InitManager.isForeground()) {
                            val friendInfo = FriendManager.getFriendItem(timMessage.sender)
                            // 没找到找到头像，不通知
                            if (friendInfo != null && friendInfo.nickName != null) {
                                val notificationModel = NotificationModel(
                                        friendInfo.headImgUrl,
                                        friendInfo.uid,
                                        friendInfo.showName,
                                        StartupGate.getInstance().context.getString(R.string.txt_image_message),
                                        MessageUtils.getConversationExt(timMessage.conversation).getUnreadMessageNum().toInt())
                                NotificationHelper.showMessageNotification(notificationModel)
                            }
                        }
                    }
                }

                TIMElemType.Face -> {
                    // 处理表情消息
                    if (!manager.handleFaceMsg(timMessage, elem as TIMFaceElem)) {
                        DaltaviaLog.debug("IMSDKManager", "handle Face Msg Invalid!!")
                        return
                    }
                    handled = true
                }

                TIMElemType.Custom -> {
                    // 自定义消息

                    if (!manager.handleCustomMsg(timMessage, elem as TIMCustomElem)) {
                        DaltaviaLog.debug("IMSDKManager", "handle Custom Msg Invalid!!")
                        return
                    }
                    handled = true
                }
                else -> {}
            }

            // Only element types outside the four branches reach this point. A false from
            // handleUnknownMsg ends the method.
            if (!handled) {
                DaltaviaLog.error("IMSDKManager", "why receive timMessage can not be handled. timMessage: " + timMessage)
                if (!manager.handleUnknownMsg(timMessage, elem)) {
                    DaltaviaLog.debug("IMSDKManager", "handle unknown Msg Invalid!!")
                    return
                }
            }
            messageElem = elem.type
        }

        // Records the message as the conversation's last one only when MessageUtils.shouldNotify
        // accepts it.
        if (MessageUtils.shouldNotify(timMessage)) {
            MessageUtils.setLastMessage(timMessage.conversation, timMessage)
        }

        // 已读且不在聊天中，不再处理
        if (MessageUtils.getMessageExt(timMessage).isRead() && !ChatStateManager.isChatting(timMessage.conversation.peer)) {
            return
        }

        // 设置已读
        if (InitManager.isForeground()) {
            // Only in the foreground. Text and Image are marked read when the sender's chat passes
            // isActiveChat; Face and other kinds when it passes isChatting. Custom messages were
            // marked in their own handler.
            when (messageElem) {
                TIMElemType.Text -> {
                    if (ChatStateManager.isActiveChat(timMessage.sender))
                        manager.setMessageRead(timMessage)
                }
                TIMElemType.Face -> {
                    if (ChatStateManager.isChatting(timMessage.sender)) {
                        manager.setMessageRead(timMessage)
                    }
                }
                TIMElemType.Image -> {
                    if (ChatStateManager.isActiveChat(timMessage.sender))
                        manager.setMessageRead(timMessage)
                }
                TIMElemType.Custom -> {
                    // 自定义消息在处理时已设置已读
                }
                else -> {
                    if (ChatStateManager.isChatting(timMessage.sender)) {
                        manager.setMessageRead(timMessage)
                    }
                }
            }
        }
        // Only friends' conversation listeners are told; a stranger's message updates nothing
        // beyond the stranger map.
        if (FriendManager.isFriend(timMessage.sender)) {
            manager.dispatchConversationChange(timMessage.sender, timMessage)
        }

        // Vibrates when no VF robot is shown and either the app is in the foreground or
        // InstanceManager reports an active instance.
        if (RobotManager.hasVfRobot()) {
            DaltaviaLog.info("IMSDKManager", "not vibration for show vf robot")
        } else {
            val context = StartupGate.getInstance().context
            if ((InitManager.isForeground() || InstanceManager.hasActiveInstance())) {
                VibrationUtil.vibrateShort(context)
            }
        }

    }

    /**
     * Items built here hold only the message. Other fields of ChatAdapterItem keep their defaults.
     */
    fun buildChatItem(timMessage: TIMMessage): ChatAdapterItem {
        val chatItem = ChatAdapterItem()
        chatItem.timMessage = timMessage
        return chatItem
    }

    /**
     * Returns false only when the peer is not a friend, and that false makes handleNewMessage
     * stop. Every other path, including a parse error, returns true.
     */
    private fun handleFaceMsg(timMessage: TIMMessage, elem: TIMFaceElem): Boolean {
        // 处理表情消息
        if (!FriendManager.isFriend(timMessage.conversation.peer)) {
            // A stranger's face still becomes the conversation's last message, even though it is
            // never dispatched.
            MessageUtils.setLastMessage(timMessage.conversation, timMessage)
            DaltaviaLog.debug("IMSDKManager", "handle face msg , is not friends , id is = " + timMessage.conversation.peer + " , msg time = " + timMessage.timestamp())
            return false
        }

        try {
            // 获取表情数量
            val count = Integer.valueOf(String(elem.getData(), Charsets.UTF_8))

            if (MessageUtils.getMessageExt(timMessage).isRead() &&
                    !RobotManager.isRobotUid(timMessage.sender)) {
                if (!ChatStateManager.isChatting(timMessage.conversation.peer)) {
                    DaltaviaLog.info("IMSDKManager", "receive face msg index: ${elem.getIndex()}; count:$count: " +
                            "timMessage read. from " + timMessage.conversation.peer + " " +
                            "not chatting with him not dispatch. msgId: " + timMessage.msgUniqueId + " ")
                    // Returns true without dispatching, so handleNewMessage goes on to its read
                    // and change steps.
                    return true
                }
                DaltaviaLog.info("IMSDKManager", "receive face msg index: ${elem.getIndex()}; count:$count: " +
                        "timMessage read. from " + timMessage.conversation.peer + " " +
                        "already read. but  chatting with him. dispatch message")
            } else {
                DaltaviaLog.info("IMSDKManager", "receive face msg index: ${elem.getIndex()}; count:$count: " +
                        "readed:" + MessageUtils.getMessageExt(timMessage).isRead() + ". from " + timMessage.conversation.peer +
                        " msgId: " + timMessage.msgUniqueId)
            }

            // Decides between the counted dispatch and the plain chat-item dispatch below, and
            // between the emoji and the fallback text in notifications.
            val validFace = FaceManager.hasFaceItem(elem.getIndex())

            // In the background nothing is dispatched to listeners; only the badge and
            // notification happen, and only for a friend with a nickname.
            if (!InitManager.isForeground()) {
                val friendInfo = FriendManager.getFriendItem(timMessage.sender)
                if (friendInfo != null && friendInfo.nickName != null) {
                    applyShortcutBadge()
                    val notificationContent = if (validFace) {
                        FaceManager.getFaceEmoji(elem.getIndex())
                    } else {
                        StartupGate.getInstance().context.getString(R.string.txt_face_unknown_message)
                    }
                    val notificationModel =
                            NotificationModel(friendInfo.headImgUrl, friendInfo.uid, friendInfo.showName, notificationContent,
                                    MessageUtils.getConversationExt(timMessage.conversation).getUnreadMessageNum().toInt())
                    NotificationHelper.showMessageNotification(notificationModel)
                }
            } else if (validFace) {
                // In the foreground a known face goes to the unread listeners with its index and
                // count, for example index 3 and count 5.
                dispatchFaceMsgWithCount(timMessage.sender, elem.getIndex(), count)
            } else {
                // 找不到表情，按普通表情消息分发
                val chatItem = buildChatItem(timMessage)
                dispatchFaceMsg(timMessage.sender, chatItem)
            }
        } catch (e: Exception) {
            DaltaviaLog.logException("IMSDKManager", e)
            // Any failure, including the count parse, marks the message read so it won't come back
            // as unread.
            IMSDKManager.setMessageRead(timMessage)
        }

        return true
    }

    /**
     *  处理自定义消息
     */
    private fun handleCustomMsg(timMessage: TIMMessage, elem: TIMCustomElem): Boolean {
        // 自定义消息
        var data = String(elem.getData(), Charsets.UTF_8)
        // A read message, unless it comes from a robot, is dropped with false before its payload
        // is parsed.
        if (MessageUtils.getMessageExt(timMessage).isRead() &&
                !RobotManager.isRobotUid(timMessage.sender)) {
            DaltaviaLog.debug("IMSDKManager", "handleCustomMsg data = " + data + " ,msg time " +
                    timMessage.timestamp() + ",from " + timMessage.conversation.peer + " already read. not dispatch.")
            return false
        }
        DaltaviaLog.info("IMSDKManager", "handleCustomMsg data = " + data + " ,msg time " +
                timMessage.timestamp() + ",from " + timMessage.conversation.peer + " readed:" + MessageUtils.getMessageExt(timMessage).isRead())

        val msg: CustomMessageData
        try {
            // A payload that isn't valid JSON marks the message read and returns false.
            msg = gson.fromJson(data, CustomMessageData::class.java)
        } catch (e: JsonSyntaxException) {
            setMessageRead(timMessage)
            DaltaviaLog.logException("IMSDKManager", e)
            return false
        }

        // A type ProactivePopupManager reports as a repeat for this sender is marked read and
        // dropped.
        if (ProactivePopupManager.isRepetitionMsg(timMessage.sender, msg.type)) {
            IMSDKManager.setMessageRead(timMessage)
            return false
        }


        when (msg.type) {
            "BLOCK_ACCOUNT" -> {
                val blockedTime = timMessage.timestamp()
                DaltaviaLog.info("IMSDKManager", "blockData = " + Gson().toJson(msg))
                DaltaviaLog.info("IMSDKManager", "LoginManager.lastLoginSuccessTime  = " + LoginManager.getLastLoginSuccessTime())
                // The SDK timestamp is in seconds and the last login time in milliseconds, hence
                // the *1000. Example: a block sent at 1000 s is ignored if login succeeded after
                // 1000000 ms.
                if (LoginManager.getLastLoginSuccessTime() > blockedTime * 1000) {
                    DaltaviaLog.info("IMSDKManager", "block is stop for had been unblocked")
                } else {
                    DaltaviaLog.info("IMSDKManager", "block")
                    LoginManager.setBlockedMessage(msg.content)
                    LoginManager.setLoginStatus(LOGIN_STATUS.BLOCK)
                }
                setMessageRead(timMessage)
                return true
            }

            "ADD_FRIEND" -> {
                // Friend requests are handed to the listeners unread, so they stay unread until a
                // listener or a later read call marks them.
                dispatchMessageExt(timMessage.sender, 1, timMessage, msg)
                return true
            }
            "CONFIRM_FRIEND" -> {
                dispatchMessageExt(timMessage.sender, 2, timMessage, msg)
                return true
            }
            "DELETE_FRIEND" -> {
                // The friend is removed locally; the false is passed through to
                // FriendManager.removeFriend.
                FriendManager.removeFriend(timMessage.sender, false)
                setMessageRead(timMessage)
                return true
            }
            "SHARE_LOCATION_VIEWED_COUNT" -> {
                ShareLocationManager.updateCount(msg.content.count)
                setMessageRead(timMessage)
                return true
            }
            "GUARD_START" -> {
                DaltaviaLog.info("IMSDKManager", "GUARD_START")
                var guardedMember: GuardStartData? = null
                try {
                    // If parsing fails, guardedMember stays null and is still passed to
                    // GuardManager.addGuardedMember.
                    guardedMember = gson.fromJson(data, GuardStartData::class.java)
                } catch (e: JsonSyntaxException) {
                    DaltaviaLog.logException("IMSDKManager", e)
                }
                GuardManager.addGuardedMember(guardedMember)
                setMessageRead(timMessage)
                return true
            }
            "GUARD_AUTO_SOS" -> {
                DaltaviaLog.info("IMSDKManager", "GUARD_AUTO_SOS")
                try {
                    // The parsed object is not kept; only the call below depends on the type.
                    gson.fromJson(data, GuardAutoSosData::class.java)
                } catch (e: JsonSyntaxException) {
                    DaltaviaLog.logException("IMSDKManager", e)
                }
                GuardManager.onAutoSos()
                setMessageRead(timMessage)
                return true
            }
            "GUARD_STOP" -> {
                DaltaviaLog.info("IMSDKManager", "GUARD_STOP")
                val guardedId = msg.content.uid
                GuardManager.removeGuard(guardedId)
                setMessageRead(timMessage)
                return true
            }
            "VOICE_REPORT" -> {
                DaltaviaLog.info("IMSDKManager", "VOICE_REPORT")
                try {
                    gson.fromJson(data, VoiceReportData::class.java)
                } catch (e: JsonSyntaxException) {
                    DaltaviaLog.logException("IMSDKManager", e)
                }
                GuardManager.onVoiceReport()
                setMessageRead(timMessage)
                return true
            }
            "TOP3" -> {
                DaltaviaLog.info("IMSDKManager", "FACE_TOP3")
                val uid = msg.content.uid
                val topRank = msg.content.rank
                // Takes the uid and rank from the generic content of CustomMessageData, not from a
                // typed payload.
                FaceManager.updateFaceTop(uid, topRank)
                setMessageRead(timMessage)
                return true
            }
            "RECOMMEND_FRIEND" -> {
                dispatchMessageExt(timMessage.sender, 3, timMessage, msg)
                return true
            }
        }
        // Any type not listed above falls through to the unknown handler. It is shown only if the
        // sender enabled offline push on the message.
        return handleUnknownMsg(timMessage, elem)
    }

    private fun handleUnknownMsg(timMessage: TIMMessage, elem: TIMElem?): Boolean {
        // Only messages sent with offline push on are treated as worth showing. All others are
        // marked read and return false.
        val offlineSetting = timMessage.offlinePushSettings
        if (offlineSetting != null && offlineSetting.isEnabled) {
            DaltaviaLog.debug("IMSDKManager", "receive can not be handled , but need show! type = ${elem?.type} " +
                    ", peer = ${timMessage.conversation.peer}");
            // Unknown messages from non-friends are marked read and return false, which makes
            // handleNewMessage stop.
            if (!FriendManager.isFriend(timMessage.conversation.peer)) {
                DaltaviaLog.error("IMSDKManager", "handUnknownMsg  ----------------------------> is not friends")
                IMSDKManager.setMessageRead(timMessage)
                return false
            }

            if (MessageUtils.getMessageExt(timMessage).isRead()) {
                if (!ChatStateManager.isChatting(timMessage.conversation.peer)) {
                    DaltaviaLog.info("IMSDKManager", "receive Unknown msg ; " +
                            "from " + timMessage.conversation.peer + " " +
                            "not chatting with him not dispatch. msgId: " + timMessage.msgUniqueId + " ")
                    return true
                }
                DaltaviaLog.info("IMSDKManager", "receive Unknown msg; " +
                        "from ${timMessage.conversation.peer} " +
                        "already read. but  chatting with him. dispatch message")
            } else {
                DaltaviaLog.info("IMSDKManager", "receive Unknown msg;" +
                        "from " + timMessage.conversation.peer + " msgId: " + timMessage.msgUniqueId)
            }

            // In the background a friend with a nickname gets a notification with MessageUtils'
            // display text. In the foreground the item goes to faceListeners, the list the unknown
            // listeners share.
            if (!InitManager.isForeground()) {
                val friendInfo = FriendManager.getFriendItem(timMessage.sender)
                if (friendInfo != null && friendInfo.nickName != null) {
                    applyShortcutBadge()
                    val notificationModel =
                            NotificationModel(friendInfo.headImgUrl, friendInfo.uid, friendInfo.showName, MessageUtils.getDisplayText(timMessage),
                                    MessageUtils.getConversationExt(timMessage.conversation).getUnreadMessageNum().toInt())
                    NotificationHelper.showMessageNotification(notificationModel)
                }
            } else {
                val chatItem = buildChatItem(timMessage)
                dispatchFaceMsg(timMessage.sender, chatItem)
            }
            return true
        } else {
            setMessageRead(timMessage)
            return false
        }
    }

    /**
     *  刷新桌面角标
     */
    fun refreshBadge(manager: IMSDKManager) {
        // The manager parameter is always this singleton; the badge is recounted from the friend
        // conversations.
        manager.applyShortcutBadge()
    }

    /**
     *    对应的角标加载
     */
    @Synchronized
    private fun applyShortcutBadge() {
        // Synchronized, so counts from SDK callbacks and the message path don't interleave. Only
        // friend conversations are summed; strangers never show on the badge.
        if (shortcutBadgeEnabled) {
            var unreadSum: Long = 0;
            for (entry in conversationMap.entries) {
                unreadSum += MessageUtils.getConversationExt(entry.value).getUnreadMessageNum()
            }
            // The Long sum is cut down to an Int with toInt for ShortcutBadger. Counts past Int
            // range wrap.
            val count = unreadSum.toInt()

            val context = StartupGate.getInstance().context
            DaltaviaLog.debug("IMSDKManager", "try to apply shortcut badge, count : $count")
            // A false return from ShortcutBadger turns badges off for the rest of the process.
            if (!ShortcutBadger.applyCount(context, count)) {
                DaltaviaLog.warn("IMSDKManager", "apply shortcut badge count failed. won't apply again")
                shortcutBadgeEnabled = false
            }
        }
    }

    /**
     * 将会话的消息全部设为已读
     */
    public fun setConversationRead(conversation: TIMConversation) {
        DaltaviaLog.debug("IMSDKManager", "set read msg , conversation is = ${conversation.peer}")
        // The null message marks the whole conversation. Listeners and the badge update only after
        // the SDK reports success.
        MessageUtils.getConversationExt(conversation).setReadMessage(null, object : TIMCallBack {
            override fun onSuccess() {
                DaltaviaLog.debug("IMSDKManager", "setReadMessage for conversation success. conversation peer: " + conversation.peer)

                // Calls the listeners directly, so a conversation is reported even when its last
                // message would fail the shouldNotify filter.
                for (func in conversationChangeListeners) {
                    func(conversation.peer, conversation)
                }

                applyShortcutBadge()
            }

            override fun onError(code: Int, desc: String) {
                DaltaviaLog.error("IMSDKManager", "setReadMessage for conversation error: code = $code;  description = $desc conversation peer: " + conversation.peer)
            }
        })
    }

    /**
     * 设置消息已读。
     */
    public fun setMessageRead(msg: TIMMessage) {
        // Both branches go on to the SDK call below; the check only changes the log message.
        if (MessageUtils.getMessageExt(msg).isRead()) {
            DaltaviaLog.info("IMSDKManager", "try to set read message. but  msg: " + msg.msgUniqueId + " is read. may be bug of tencent im");
        } else {
            DaltaviaLog.info("IMSDKManager", "try to set read message for : " + msg.msgUniqueId)
        }

        // On success the change goes through dispatchConversationChange, so the shouldNotify
        // filter applies, and the badge is recounted.
        MessageUtils.getConversationExt(msg.conversation).setReadMessage(msg, object : TIMCallBack {
            override fun onSuccess() {
                DaltaviaLog.debug("IMSDKManager", "setReadMessage success msg id " + msg.msgUniqueId + ",type = " + MessageUtils.getMessageType(msg))
                dispatchConversationChange(msg.sender, msg)
                applyShortcutBadge()
            }

            override fun onError(code: Int, desc: String) {
                DaltaviaLog.error("IMSDKManager", "setReadMessage error: code = $code;  description = $desc msg id: " + msg.msgUniqueId)
            }
        })
    }

    /**
     *  添加带数量的表情消息的监听器
     */
    fun addUnreadListener(listener: (id: String, index: Int, count: Int) -> Unit) {
        // Adding the same function instance twice is a no-op. Two different lambdas with the same
        // body are both added.
        if (!unreadListeners.contains(listener)) {
            unreadListeners.add(listener)
        }
    }

    /**
     *  添加处理文本信息的监听器（不重复添加）
     */
    fun addTextListener(listener: (id: String, chatItem: ChatAdapterItem) -> Unit) {
        if (!textListeners.contains(listener)) {
            textListeners.add(listener)
        }
    }

    /**
     *  添加处理图片信息的监听器（不重复添加）
     */
    fun addImageListener(listener: (id: String, chatItem: ChatAdapterItem) -> Unit) {
        if (!imageListeners.contains(listener)) {
            imageListeners.add(listener)
        }
    }
    /**
     *  添加处理表情消息的监听器（不重复添加）
     */
    fun addFaceListener(listener: (id: String, chatItem: ChatAdapterItem) -> Unit) {
        if (!faceListeners.contains(listener)) {
            faceListeners.add(listener)
        }
    }
    /**
     *  添加自定义消息（好友请求等）的监听器，type 为消息类型
     */
    fun addMessageExtListener(listener: (id: String, type: Int, message: TIMMessage, it: CustomMessageData) -> Unit) {
        if (!messageExtListeners.contains(listener)) {
            messageExtListeners.add(listener)
        }
    }

    /**
     *  str指会话ID,用来区分 TIMConversation
     */
    fun addConversationChangeListener(listener: (str: String, conversation: TIMConversation) -> Unit) {
        // The listener gets the peer as its first argument and the SDK conversation as its second.
        if (!conversationChangeListeners.contains(listener)) {
            conversationChangeListeners.add(listener)
        }
    }

    fun addReceiptListener(listener: TIMMessageReceiptListener) {
        if (!receiptListeners.contains(listener)) {
            receiptListeners.add(listener)
        }
    }

    /**
     *  移除会话监听器
     */
    fun removeConversationChangeListener(listener: (id: String, conversation: TIMConversation) -> Unit) {
        // Needs the same function instance that was added; removing something never added does
        // nothing.
        conversationChangeListeners.remove(listener)
    }

    /**
     *  回执的监听器 移除
     */
    fun removeReceiptListener(listener: TIMMessageReceiptListener) {
        receiptListeners.remove(listener)
    }

    /**
     *  移除带数量的表情消息的监听器
     */
    fun removeUnreadListener(listener: (id: String, index: Int, count: Int) -> Unit) {
        unreadListeners.remove(listener)
    }

    fun removeTextListener(listener: (id: String, chatItem: ChatAdapterItem) -> Unit) {
        textListeners.remove(listener)
    }

    fun removeImageListener(listener: (id: String, chatItem: ChatAdapterItem) -> Unit) {
        imageListeners.remove(listener)
    }

    fun removeFaceListener(listener: (id: String, chatItem: ChatAdapterItem) -> Unit) {
        faceListeners.remove(listener)
    }

    /**
     * 分发处理文本消息
     */
    private fun dispatchTextMsg(uid: String, chatItem: ChatAdapterItem) {
        // Iterates the live list, so a listener must not add or remove text listeners from inside
        // its own call.
        for (func in textListeners) {
            func(uid, chatItem)
        }
    }

    /**
     *  分派 处理图片的信息
     */
    private fun dispatchImageMsg(uid: String, chatItem: ChatAdapterItem) {
        for (func in imageListeners) {
            func(uid, chatItem)
        }
    }

    /**
     *  分派处理 表情信息
     */
    private fun dispatchFaceMsg(uid: String, chatItem: ChatAdapterItem) {
        for (func in faceListeners) {
            func(uid, chatItem)
        }
    }

    /**
     *  分派带数量的表情消息
     */
    private fun dispatchFaceMsgWithCount(uid: String, index: Int, count: Int) {
        // Passes the face index and the parsed count straight through. The listeners decide what a
        // count means.
        for (func in unreadListeners) {
            func(uid, index, count)
        }
    }

    /**
     *  分派自定义消息
     */
    private fun dispatchMessageExt(uid: String, type: Int, message: TIMMessage, it: CustomMessageData) {
        // Every listener gets every custom message. The type number is the only way to tell them
        // apart.
        for (func in messageExtListeners) {
            func(uid, type, message, it)
        }
    }

    /**
     *  通知会话变化
     */
    private fun dispatchConversationChange(uid: String, message: TIMMessage) {
        // Listeners are skipped for empty messages and for messages MessageUtils.shouldNotify
        // rejects.
        if (message.elementCount > 0 && MessageUtils.shouldNotify(message)) {
            DaltaviaLog.debug("IMSDKManager", "notifyConversationChange id = $uid")
            for (func in conversationChangeListeners) {
                func(uid, message.conversation)
            }
        }
    }

    /**
     *  发送文字；成功和失败的回调
     */
    fun sendText(conversation: TIMConversation, text: String, ok: (chatItem: ChatAdapterItem) -> Unit, fail: (code: Int, desc: String, timeMsgId: Long) -> Unit): TIMMessage? {
        // Returns the message at once, before delivery, so the caller can show it as sending. A
        // null return means the element couldn't be added and nothing was sent.
        val message = TIMMessage()
        val textElem = TIMTextElem()
        textElem.text = text
        if (message.addElement(textElem) != 0) {
            return null
        }

        // Push settings must be on the message before sendMessage, or the receiver's push has no
        // text.
        setOfflinePushSettings(message, text, conversation.peer)

        conversation.sendMessage(message, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(p0: TIMMessage?) {
                if (p0 != null) {
                    // Records the sent message as the last one and tells listeners before ok gets
                    // its chat item.
                    MessageUtils.setLastMessage(p0.conversation, p0)
                    dispatchConversationChange(p0.conversation.peer, message)
                }
                ok(buildChatItem(p0!!))
            }

            override fun onError(code: Int, desc: String?) {
                DaltaviaLog.error("IMSDKManager", "send text fail: $code, $desc")
                // Any error other than 80001 goes to fail with the local message id. For 80001 the
                // id is stored as sensitive and the sender sees a normal success.
                if (80001 != code) {
                    fail(code, desc ?: "", message.getMsgUniqueId())
                } else {
                    DaltaviaLog.debug("IMSDKManager", " senstive word. so send failed. but we just tell user success")
                    val msgId = message.getMsgUniqueId()
                    SensitiveMessageRecorder.sensitiveIds.add(msgId)
                    // A copy of the set is written in the background, so later additions don't
                    // change the snapshot being saved.
                    SensitiveMessageRecorder.saveAsync(ArrayList(SensitiveMessageRecorder.sensitiveIds))

                    MessageUtils.setLastMessage(message.getConversation(), message)
                    dispatchConversationChange(message.getConversation().peer, message)
                    ok(buildChatItem(message))
                }
            }
        })

        // Each text send also retries cached faces, whether or not this send succeeds.
        resendFailedFaces()

        return message
    }

    /**
     * 图片信息的发送
     */
    fun sendImages(conversation: TIMConversation,
                   filePaths: List<String>,
                   onProgress: (percent: Int, timMessage: TIMMessage) -> Unit,
                   ok: (chatItem: ChatAdapterItem) -> Unit,
                   fail: (code: Int, desc: String, timeMsgId: Long) -> Unit): List<ChatAdapterItem> {
        // Returns one item per image the message accepted, before any upload ends. Skipped paths
        // produce no item and no callback.
        val result = ArrayList<ChatAdapterItem>()
        DaltaviaLog.info("IMSDKManager", "sendImageMessage")
        for (filePath in filePaths) {
            DaltaviaLog.debug("IMSDKManager", "send image msg, filePath = $filePath")
            val message = TIMMessage()
            // 添加图片内容
            val imageElem = TIMImageElem()
            imageElem.path = filePath
            // When adding the element fails, this path is skipped with no callback and no item.
            if (message.addElement(imageElem) != 0) {
                DaltaviaLog.debug("IMSDKManager", "addElement failed")
                continue
            }

            setOfflinePushSettings(message, MessageUtils.getDisplayText(message), conversation.peer)

            // A once-a-second timer reports upload progress on the main thread. Both send outcomes
            // dispose it; otherwise it would keep firing.
            val subscribe = Observable.interval(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ImageSendProgressListener(message, onProgress),
                            IntervalTaskErrorHandler(fail, message))

            // The callbacks capture this variable and read it when they run, so they see the id
            // that savePhoto returns below once it is assigned.
            var photoMsgId = -1L

            conversation.sendMessage(message, object : TIMValueCallBack<TIMMessage> {
                override fun onSuccess(p0: TIMMessage?) {

                    // The temporary photo row is removed on success and on failure alike.
                    PhotoManager.removeImage(photoMsgId, message, filePath)

                    DaltaviaLog.debug("IMSDKManager", "send image msg success !!,status = " + message.status())
                    subscribe.dispose()
                    if (p0 != null) {
                        MessageUtils.setLastMessage(p0.conversation, p0)
                        dispatchConversationChange(p0.conversation.peer, message)
                    }
                    ok(buildChatItem(p0!!))
                }

                override fun onError(code: Int, desc: String?) {
                    DaltaviaLog.debug("IMSDKManager", "send image msg failed, code = " + code + " , msg = " + desc + " , status = " + message.status())

                    subscribe.dispose()
                    fail(code, desc ?: "", message.getMsgUniqueId())

                    PhotoManager.removeImage(photoMsgId, message, filePath)
                }
            })
            // The photo is saved only after sendMessage is called, and the returned id is what
            // removeImage gets later.
            photoMsgId =
                    PhotoManager.savePhoto(message, true, filePath)
            val chatItem = ChatAdapterItem()
            chatItem.timMessage = message
            result.add(chatItem)
        }
        DaltaviaLog.debug("IMSDKManager", "send image chatItems = " + result.size)
        return result
    }

    /**
     *  压缩待发送的图片
     */
    fun compressImages(images: List<String>): Observable<List<String>> {
        // Compresses synchronously on the subscribing thread, so subscribe it off the main thread.
        return Observable.create(ObservableOnSubscribe<List<String>> { emitter ->
            val emittedImages = ArrayList<String>()
            val timeTracker = Stopwatch()
            timeTracker.restart()
            // Empty or missing paths are skipped without an error. Only an input list where every
            // path is skipped or empty ends in onError.
            images.forEach { src ->
                if (TextUtils.isEmpty(src) || !File(src).exists()) {
                    DaltaviaLog.debug("IMSDKManager", "compress Send Images is wrong it = $src")
                    return@forEach
                }
                // The output is named by the current millisecond inside the app's external
                // pictures folder, with no extension.
                var dest = StartupGate.getInstance().context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() +
                        File.separator + System.currentTimeMillis()
                val length = File(src).length()

                DaltaviaLog.debug("IMSDKManager", "image length = " + length)
                val rc: Int
                // Files under 307200 bytes (300 KiB) are sent as they are; their source path is
                // emitted unchanged.
                if (length < 307200) {
                    DaltaviaLog.debug("IMSDKManager", "image length is too small,not need compress")
                    rc = 0
                    dest = src
                } else {
                    rc = compressImageFile(src, dest)
                }

                // A failed compression falls back to the original path, so each valid input yields
                // exactly one path, in input order.
                if (rc == 0) {
                    emittedImages.add(dest)
                    DaltaviaLog.debug("IMSDKManager", "compress success! $dest")
                } else {
                    DaltaviaLog.debug("IMSDKManager", "compress FAILED! src = $src")
                    emittedImages.add(src)
                }
            }
            // Emits one list holding all the paths, not one item per image.
            if (emittedImages.isEmpty()) {
                emitter.onError(Exception("all image compress failed!"))
            } else {
                emitter.onNext(emittedImages)
            }
            timeTracker.logElapsed("IMSDKManager", "all image compress finish", false)
            emitter.onComplete()
        })
    }
    /**
     *  图片的压缩
     */
    private fun compressImageFile(src: String, dest: String): Int {
        // Returns 0 on success; -1 means the conversion failed or ran into an exception.
        var rc = -1
        // JPEG sources go to the SDK compressor with level 1 and its return code is passed
        // through. Every other format is decoded and saved again as JPEG.
        if (ImageUtils.getImageFormat(src) == "JPEG") {
            DaltaviaLog.debug("IMSDKManager", "compressImage is jpeg")
            rc = TIMImageUploader.getInstance().compressPic(src, dest, 1)
        } else {
            DaltaviaLog.debug("IMSDKManager", "compressImage is not jpeg")
            try {
                val bm = ImageUtils.decodeBitmap(src)
                ImageUtils.saveBitmap(bm, dest, Bitmap.CompressFormat.JPEG)
                rc = 0
            } catch (e: Exception) {
                DaltaviaLog.logException("IMSDKManager", e)
                rc = -1
            }

        }
        return rc
    }
    /**
     * 发送表情信息
     */
    fun sendFace(conversation: TIMConversation, index: Int, data: ByteArray) {
        // Sends a face with no callback to the caller. Success updates the last message; failure
        // goes to the face cache.
        val message = TIMMessage()
        // 创建表情消息
        val faceElem = TIMFaceElem();
        // The caller encodes the count as UTF-8 decimal text; the receiver and the retry path both
        // parse it back with Integer.valueOf.
        faceElem.data = data
        // 这里是自定义的表情列表，用来和对端说明这个表情的含义，将index发送给对端
        faceElem.index = index
        if (message.addElement(faceElem) != 0) {
            DaltaviaLog.error("IMSDKManager", "add element for face timMessage failed")
            return
        }

        setOfflinePushSettings(message, FaceManager.getFaceEmoji(index), conversation.peer)

        // Sends once and does not retry itself. A failure is cached and sent again by a later call
        // to resendFailedFaces.
        sendMessageWithRetry(conversation, message)

        // 看看有没有之前表情发送失败的，再发一次
        resendFailedFaces()
    }

    /**
     * On success the sent message becomes the conversation's last one. On error its face is
     * rebuilt into a cache entry for a later resend.
     */
    private fun sendMessageWithRetry(conversation: TIMConversation, message: TIMMessage) {
        conversation.sendMessage(message, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(msg: TIMMessage) {
                DaltaviaLog.debug("IMSDKManager", "send face timMessage ok")
                MessageUtils.setLastMessage(msg.conversation, msg)
                dispatchConversationChange(msg.conversation.peer, msg)
            }

            override fun onError(code: Int, desc: String) {
                DaltaviaLog.error("IMSDKManager", "send face timMessage failed. code: $code errmsg: $desc")

                val faceFail = FaceSendFailBean()
                faceFail.friendId = conversation.peer;
                // Reads element 0 only. That fits the single-element face messages built in
                // sendFace and resendFailedFaces.
                val element = message.getElement(0);
                val faceElem = (element) as TIMFaceElem
                faceFail.index = faceElem.index;
                // A count that is not a number throws here inside the SDK error callback, and then
                // nothing is cached.
                faceFail.count = Integer.valueOf(String(faceElem.getData(), Charsets.UTF_8))
                cacheFailedFace(faceFail)
            }
        });
    }

    /**
     *  重新发送面板数据的信息，如果有失败的情况下，
     */
    public fun resendFailedFaces() {
        // Resends only entries whose friendId is non-empty and still a friend. Faces for removed
        // friends are dropped for good.
        if (!faceSendFailList.isEmpty()) {
            val arrays = LinkedList<FaceSendFailBean>()
            val validFilteredFaces = faceSendFailList.filter { t -> !t.friendId.isNullOrEmpty() && FriendManager.isFriend(t.friendId!!) }
            arrays.addAll(validFilteredFaces)

            // The cache and its saved copy are cleared before sending, so faces that fail again
            // are added back through sendMessageWithRetry.
            faceSendFailList.clear()
            PrefUtils.putString("face_send_fail_flag", "")

            for (faceFail in arrays) {
                // A C2C conversation is fetched by friend id. This works even if the conversation
                // is no longer in conversationMap.
                val conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, faceFail.friendId)
                val message = TIMMessage()
                // 创建表情消息
                val faceElem = TIMFaceElem();
                // Rebuilds the element from the saved index and count, in the same text format
                // sendFace uses.
                faceElem.data = faceFail.count.toString().toByteArray(Charsets.UTF_8)
                // 这里是自定义的表情列表，用来和对端说明这个表情的含义，将index发送给对端
                faceElem.index = faceFail.index
                // 将 faceElem 加入消息
                if (message.addElement(faceElem) != 0) {
                    DaltaviaLog.debug("IMSDKManager", "addElement failed")
                    continue
                }
                sendMessageWithRetry(conversation, message)
            }
        }
    }

    /**
     *  对表情面板的发送失败数据
     */
    public fun cacheFailedFace(faceBean: FaceSendFailBean) {
        // Appends the failure and persists it, so a failed face survives a restart until
        // resendFailedFaces runs.
        DaltaviaLog.debug("IMSDKManager", "cache failed send face msg: $faceBean")
        faceSendFailList.offerLast(faceBean)
        // Example: with three entries cached, a fourth makes the size 4 and the oldest is polled,
        // leaving the newest three.
        if (faceSendFailList.size > MAX_FAILED_FACE_CACHE) {
            faceSendFailList.pollFirst()
        }
        // The whole list is saved as JSON after each change; resendFailedFaces clears this key.
        PrefUtils.putString("face_send_fail_flag", gson.toJson(faceSendFailList))
    }
    /**
     * 获得本地的数据
     * @param ok 成功回调
     * @param fail 失败回调
     * @param excludeSelf 是否排除自己发送的消息
     */
    fun getLocalMessages(conversation: TIMConversationExt, count: Int, msg: TIMMessage?, ok: (chatItems: List<ChatAdapterItem>, nextMsg: TIMMessage?, needReload: Boolean) -> Unit, fail: (code: Int, desc: String, timeMsgId: Long) -> Unit, excludeSelf: Boolean) {
        // Starts a new accumulator with refilling on. The callback may come after several SDK
        // reads, each for one page.
        loadLocalMessages(ArrayList(), conversation, count, msg, fail, ok, true, excludeSelf)
    }
    /**
     *  加载本地的数据
     * @param items 已加载的列表
     * @param conversationExt 相应的会话对象
     * @param count 单次加载的消息数量
     * @param fail 失败回调
     * @param ok 成功回调
     * @param reloadIfNeeded 数量不足时是否继续加载
     * @param excludeSelf 是否排除自己发送的消息
     */
    private fun loadLocalMessages(items: ArrayList<ChatAdapterItem>, conversationExt: TIMConversationExt, count: Int, msg: TIMMessage?, fail: (code: Int, desc: String, timeMsgId: Long) -> Unit, ok: (chatItems: List<ChatAdapterItem>, nextMsg: TIMMessage?, needReload: Boolean) -> Unit, reloadIfNeeded: Boolean, excludeSelf: Boolean) {
        // Each SDK read returns up to count messages before the anchor msg. A null anchor starts
        // from the newest.
        conversationExt.getLocalMessage(count, msg, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(p0: List<TIMMessage>?) {
                // An empty or null page ends the load and returns what was gathered, with no next
                // anchor and no more to load.
                if (p0.isNullOrEmpty()) {
                    DaltaviaLog.debug("IMSDKManager", "get local chat timMessage is null or empty")
                    ok(items, null, false);
                    return;
                }

                // Keeps messages that MessageUtils.shouldPush accepts and whose status is sending,
                // sent or failed, leaving out one's own when excludeSelf is set. The page is then
                // reversed.
                val validMsgs = p0.filter {
                    val msgStatus = it.status()
                    if (excludeSelf) {
                        MessageUtils.shouldPush(it) && (msgStatus == TIMMessageStatus.Sending || msgStatus == TIMMessageStatus.SendSucc || msgStatus == TIMMessageStatus.SendFail) && !it.isSelf();
                    } else {
                        MessageUtils.shouldPush(it) && (msgStatus == TIMMessageStatus.Sending || msgStatus == TIMMessageStatus.SendSucc || msgStatus == TIMMessageStatus.SendFail);
                    }
                }.map { buildChatItem(it) }.reversed()
                // 如果有好友请求，只留下最后一条好友请求。
                val lastInviteItem = validMsgs.findLast { it2 -> MessageUtils.isFriendRequest(it2.timMessage) };

                // Ordinary messages keep the reversed page order. The friend request, if any, is
                // put back in front below.
                val reqAndCommonMsgs = validMsgs.filter { !MessageUtils.isFriendRequest(it.timMessage) }.toMutableList()

                // 图片消息补充写入照片数据库
                reqAndCommonMsgs.forEach {
                    // Images from history get a photo row unless one with the same TIM message id
                    // exists, so loading the same page twice doesn't duplicate rows.
                    if (MessageUtils.getMessageType(it.timMessage) == TIMElemType.Image) {
                        val msg = it.timMessage
                        DaltaviaLog.info(PhotoManager.TAG, "insertIfNeed -> TimMessageId = " + msg.msgUniqueId)
                        val entity = PhotoManager.createPhotoEntity("", false, msg)


                        val ret = PhotoManager.getPhotoDao().queryBuilder().where(PhotoEntityDao.Properties.timMessageId.eq(entity.timMessageId)).build().list()

                        if (ret == null || ret.isEmpty()) {
                            val inserted = PhotoManager.getPhotoDao().insert(entity)
                            DaltaviaLog.info(PhotoManager.TAG, "insertIfNeed -> insert -> id =" + inserted)
                        }
                    }
                }

                // A page holding a friend request ends the load here. No refill is done, and
                // needReload is false even for a full page.
                if (lastInviteItem != null) {
                    // 删除其余的好友请求消息
                    val otherInviteItems = validMsgs.filter {
                        MessageUtils.isFriendRequest(it.timMessage) && it.timMessage != lastInviteItem.timMessage
                    }
                    // Removes the older friend requests from local storage, keeping only the one
                    // returned.
                    otherInviteItems.forEach { MessageUtils.getMessageExt(it.timMessage).remove() }
                    reqAndCommonMsgs.add(0, lastInviteItem)
                    items.addAll(0, reqAndCommonMsgs)

                    DaltaviaLog.debug("IMSDKManager", "get local msg finish \uff0c has add msg , msgsize = " + items.size)
                    // Earlier pages already sit in items; this page is put in front of them, and
                    // the oldest message read is the next anchor.
                    ok(items, p0.lastOrNull(), false)
                    return;
                }

                items.addAll(0, reqAndCommonMsgs)

                // Example: count 20, a full page of 20, but only 12 items left after filtering.
                // Since 20 > 12, it reads again before the oldest message and adds to the same
                // items.
                if (reloadIfNeeded && p0.size == count && count > items.size) {
                    DaltaviaLog.debug("IMSDKManager", "need to get local msg again msgsize = " + items.size)
                    loadLocalMessages(items, conversationExt, count, p0.lastOrNull(), fail, ok, reloadIfNeeded, excludeSelf)
                } else {
                    DaltaviaLog.debug("IMSDKManager", "get local msg finish msgsize = " + items.size)
                    // needReload is true only when the last page was full, a sign that older
                    // messages may remain.
                    ok(items, p0.lastOrNull(), p0.size == count);
                }
            }

            override fun onError(p0: Int, p1: String?) {
                DaltaviaLog.error("IMSDKManager", "get local chat timMessage failed. code:$p0 description:$p1")
                // If an earlier page already gave items, they are returned with the first item's
                // message as anchor instead of an error. The fail id is -1 because no message is
                // involved.
                if (items.isNotEmpty()) {
                    DaltaviaLog.debug("IMSDKManager", "get local chat timMessage failed , but has msg data")
                    ok(items, items.first().timMessage, false);
                } else {
                    fail(p0, p1 ?: "", -1L)
                }
            }
        })
    }

    /**
     *  获取有未读消息的会话ID
     */
    public fun getUnreadConversationPeers(): Set<String> {
        // A LinkedHashMap keeps conversationMap's order; the keys are copied into a new mutable
        // set.
        val ret = LinkedHashMap<String, TIMConversation>();
        for (entry in conversationMap.entries) {
            if (MessageUtils.getConversationExt(entry.value).getUnreadMessageNum() > 0) {
                ret.put(entry.key, entry.value)
            }
        }
        return ret.keys.toMutableSet()
    }

    /**
     *  移除会话
     */
    fun removeConversation(uid: String) {
        // The conversation leaves the map at once; its local messages are deleted asynchronously
        // and the result is only logged.
        if (conversationMap.containsKey(uid)) {
            val temp = conversationMap[uid]
            conversationMap.remove(uid)
            if (temp != null) {
                MessageUtils.getConversationExt(temp).deleteLocalMessage(object : TIMCallBack {
                    override fun onError(arg0: Int, arg1: String?) {
                        DaltaviaLog.info("IMSDKManager", "deleteLocalMessage fail : $arg1:$arg0")
                    }

                    override fun onSuccess() {
                        DaltaviaLog.info("IMSDKManager", "deleteLocalMessage success")
                    }
                })
            }
        }

    }

    /**
     * Like removeConversation, but also deletes the SDK conversation. It returns that call's
     * result, or false when the uid isn't a friend conversation.
     */
    fun deleteConversation(uid: String): Boolean {
        if (conversationMap.containsKey(uid)) {
            val temp = conversationMap[uid]
            conversationMap.remove(uid)
            if (temp != null) {
                MessageUtils.getConversationExt(temp).deleteLocalMessage(object : TIMCallBack {
                    override fun onError(arg0: Int, arg1: String?) {
                        DaltaviaLog.info("IMSDKManager", "deleteLocalMessage fail : $arg1:$arg0")
                    }

                    override fun onSuccess() {
                        DaltaviaLog.info("IMSDKManager", "deleteLocalMessage success")
                    }
                })
            }
            return TIMManagerExt.getInstance().deleteConversation(temp?.type, temp?.peer)
        }
        return false

    }

    /**
     *  是否有未读消息
     */
    fun hasUnreadMessages(uid: String): Boolean {
        // Only friend conversations are counted; a stranger's uid always gives false.
        if (!conversationMap.containsKey(uid)) {
            DaltaviaLog.info("IMSDKManager", "friendConversationMap not contains " + uid)
            return false
        }
        val conversation = conversationMap[uid]
        val unreadMessageNum = MessageUtils.getConversationExt(conversation!!).getUnreadMessageNum()
        DaltaviaLog.info("IMSDKManager", "unreadMessageNum = $unreadMessageNum")
        return unreadMessageNum > 0
    }

    /**
     *  检查未读消息
     */
    fun checkUnreadType(uid: String, callback: (type: ChatType) -> Unit) {
        // Uid not in the friend map gives FACE. Otherwise the unread count is used as the number
        // of local messages to read.
        if (!conversationMap.containsKey(uid)) {
            callback(ChatType.FACE);
            return
        }
        val conversation = conversationMap[uid]

        val conversationExt = MessageUtils.getConversationExt(conversation!!);
        var unreadNum = conversationExt.getUnreadMessageNum().toInt()
        // Any unread message that MessageUtils.shouldPush accepts makes the answer TXT. An error
        // or an empty read gives FACE.
        conversationExt.getLocalMessage(unreadNum, null, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(p0: List<TIMMessage>?) {
                for (m in p0!!) {
                    if (MessageUtils.shouldPush(m)) {
                        callback(ChatType.TXT)
                        return
                    }
                }
                callback(ChatType.FACE)
            }

            override fun onError(p0: Int, p1: String?) {
                callback(ChatType.FACE)
            }
        });
    }

    /**
     * INIT is the state at start and after logout; the other values are set by login results and
     * by the BLOCK_ACCOUNT message.
     */
    enum class LOGIN_STATUS {
        INIT,
        LOGIN, FORCE_OFFLINE, USER_SIG_INVALID, BLOCK, FAILED
    }

    /**
     * The shouldNotify and element-count filter applies here too.
     */
    fun notifyConversationChange(id:String,message: TIMMessage) {
        dispatchConversationChange(id,message)
    }

    /**
     * Unlike getLocalMessages, the caller passes its own accumulator and chooses whether to
     * refill.
     */
    fun loadLocalMessagesAsync(items: ArrayList<ChatAdapterItem>, conversationExt: TIMConversationExt, count: Int, msg: TIMMessage?, fail: (code: Int, desc: String, timeMsgId: Long) -> Unit, ok: (chatItems: List<ChatAdapterItem>, nextMsg: TIMMessage?, needReload: Boolean) -> Unit, reloadIfNeeded: Boolean, excludeSelf: Boolean) {
        loadLocalMessages(items, conversationExt, count, msg, fail, ok, reloadIfNeeded, excludeSelf)
    }

    /**
     * Returns 0 on success; any other value means dest may be missing or incomplete.
     */
    fun compressImage(src:String,dest:String):Int{
        return compressImageFile(src,dest);
    }

}
