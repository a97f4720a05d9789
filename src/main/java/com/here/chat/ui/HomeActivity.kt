package com.here.chat.ui

import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.graphics.Rect
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.here.chat.R
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.logic.manager.ContactsManager
import com.here.chat.common.hereapi.bean.FriendLocation
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.GuardManager
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.logic.manager.InitManager
import com.here.chat.logic.manager.LocationManager2
import com.here.chat.logic.manager.HuaWeiPushTokenGotListener
import com.here.chat.logic.manager.NotificationHelper
import com.here.chat.logic.manager.OfflineMapManager
import com.here.chat.logic.manager.TimingHideManager
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.BindPushTokenReq
import com.here.chat.common.hereapi.bean.FrequentSingleLocate
import com.here.chat.common.support.ApiClient2
import com.here.chat.ui.dialog.SearchFriendResultDialog
import com.here.chat.util.ToastUtil
import xyz.nordador.push.PushFacade
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.manager.getDisplayText
import com.here.chat.logic.manager.getLastMessage
import com.here.chat.ui.adapter.ContactItem
import com.here.chat.ui.adapter.GuardedAvatarAdapter
import com.here.chat.ui.adapter.GuardedAvatarItem
import com.here.chat.common.hereapi.bean.GuardResponse
import com.here.chat.ui.adapter.SearchFriendAdapter
import com.here.chat.ui.view.FriendMarkerView
import com.here.chat.util.ImageLoader
import com.here.chat.util.ScreenshotMonitor
import com.here.chat.view.MainMarkerView
import com.tencent.imsdk.TIMConversation
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.wooplr.spotlight.SpotlightView
import com.zhy.autolayout.utils.AutoUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_home.*

/**
 * The main screen: the map with my marker and my friends' markers, the chat sheet for the selected
 * friend, the conversation list sheet and the friend search sheet. The marker and camera work is
 * in HomeSheetActions; the sheets, buttons and animations are wired here.
 */
class HomeActivity : BaseActivity(), BaseActivity.EntranceMarker {
    enum class LocateState { MAP_SHOW_PART, MAP_SHOW_ALL, MAP_SHOW_FREE }

    object Launcher {
        @JvmStatic
        fun createIntent(context: Context, type: Int, uid: String?): Intent =
                Intent(context, HomeActivity::class.java).putExtra(KEY_LAUNCH_TYPE, type).putExtra(KEY_CHAT_UID, uid)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        @JvmStatic
        fun start(context: Context?, type: Int, uid: String?) {
            context?.startActivity(createIntent(context, type, uid))
        }
    }

    var map: TencentMap? = null
    val map2: TencentMap
        get() = map!!
    val friendMarkerViews: MutableList<FriendMarkerView> = ArrayList()
    var myMarkerView: MainMarkerView? = null
    var selectedFriendMarker: FriendMarkerView? = null
    var lastTouchX = -1f
    var lastTouchY = -1f
    var lastCameraPosition: CameraPosition? = null
    var myLocationCamera: CameraPosition? = null
    var lastMarkerCamera: CameraPosition? = null
    var locateState = LocateState.MAP_SHOW_PART
    var hasLocatedOnce = false
    /** The intent's friend was handled: on a new start, the saved friends may load after onCreate. */
    private var intentFriendShown = false
    var isMarkerSelected = false
    var shouldShowWelcomeGuide = false
    var isVisibleToUser = false
    var friendMarkerCount = BottomSheetBehavior.STATE_HIDDEN
    var friendMarkerMaxCount = BottomSheetBehavior.STATE_HIDDEN
    var initialRotation = 0f
    var initialTilt = 0f
    var cameraPaddingTop = 0
    var cameraPaddingBottomOld = 0
    var halfScreenHeight = 0
    lateinit var chatSheetBehavior: BottomSheetBehavior<*>
    lateinit var conversationSheetBehavior: BottomSheetBehavior<*>
    private lateinit var friendSheetBehavior: BottomSheetBehavior<*>
    private lateinit var conversationAdapter: ConversationAdapter
    private lateinit var searchAdapter: SearchFriendAdapter
    private var spotlightView: SpotlightView? = null
    private val handler = Handler()
    private val disposables = CompositeDisposable()
    val selectionState = SelectionState()

    /** A tap on a marker goes to the topmost of the markers it overlaps, taking turns on repeats. */
    val markerClickListener = View.OnClickListener { v ->
        val rect = Rect()
        v.getHitRect(rect)
        val overlapping = (friendMarkerViews + listOfNotNull(myMarkerView)).filter {
            val r = Rect()
            it.getHitRect(r)
            Rect.intersects(r, rect)
        }
        val picked = HomeSheetActions.pickTakeTurnsMarkerView(this, overlapping)
        if (picked is FriendMarkerView) {
            HomeSheetActions.removeFriendMarker(this, picked.uid)
        } else if (picked == null && myMarkerView?.latLng != null) {
            map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(myMarkerView!!.latLng, map!!.maxZoomLevel))
        }
    }
    val onFriendClickListener = View.OnClickListener {
        selectedFriendMarker?.let { FriendProfileActivity.start(it.uid, this, false, true) }
    }
    val onFriendAddressUpdateListener: ((String) -> Unit)? = null
    val onMapClickListener = TencentMap.OnMapClickListener {
        if (chatSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) closeChat()
    }
    val searchBoxTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) = searchFriends(s.toString().trim())
    }
    private val myLocationListener: (Location) -> Unit = { location ->
        myMarkerView?.latLng = LatLng(location.latitude, location.longitude)
        map?.let { HomeSheetActions.positionMyMarker(this, myMarkerView, it.projection) }
        HomeSheetActions.initMapCamera(this)
    }
    private val friendLocationListener: (FriendLocation) -> Unit = { HomeSheetActions.centerOnFriend(this, it.uid) }
    private val friendRemovedCallback = FriendRemovedCallback(this)
    /** The phone book's list is built anew once my friends change. */
    private val friendAddedListener: (UserInfo3) -> Unit = { ContactsManager.clearContacts() }
    private val friendDeletedListener: (UserInfo3, Boolean) -> Unit = { _, _ -> ContactsManager.clearContacts() }
    private val sosListener: (String?) -> Unit = { if (it != null) SosHelpedListener(this).invoke(it) }
    private val guardedAvatarAdapter = GuardedAvatarAdapter()
    /** The friends I guard on their trips, each opening its guard map. */
    private val guardListener: (GuardResponse.Guard?, GuardResponse.Guarded?) -> Unit = { _, _ ->
        guardedAvatarAdapter.setNewData(GuardManager.guardStatus?.guards.orEmpty().map { GuardedAvatarItem(it.headImageUrl ?: "", it.uid, it.nickName ?: "") })
    }
    private val conversationChangeListener: (String, TIMConversation) -> Unit = { _, _ -> runOnUiThread { loadConversations(); showRedPointIfNeeded(this) } }

    inner class SelectionState {
        fun isActive(): Boolean = conversationSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_home)
        val metrics = resources.displayMetrics
        halfScreenHeight = metrics.heightPixels / 2
        initialRotation = 64 * metrics.density
        initialTilt = 24 * metrics.density
        cameraPaddingTop = (80 * metrics.density).toInt()
        cameraPaddingBottomOld = (120 * metrics.density).toInt()

        map = map_view.map
        map!!.setOnCameraChangeListener(CameraChangeListener(this))
        map!!.setOnMapClickListener(onMapClickListener)
        OfflineMapManager.initOfflineMap(map!!)

        myMarkerView = MainMarkerView(this).apply {
            // the bounds that centre it on its point, scaled from design px as HomeSheetActions does
            map_view.addView(this, ViewGroup.LayoutParams(
                    AutoUtils.getPercentWidthSize(resources.getDimensionPixelSize(R.dimen.marker_bound_width)),
                    AutoUtils.getPercentHeightSize(resources.getDimensionPixelSize(R.dimen.marker_bound_height))))
            setBackgroundResource(R.drawable.default_avatar_icon)
            ImageLoader.loadCircleImage(this, LoginManager.getAvatar())
            setClickListener(markerClickListener)
        }
        HomeSheetActions.reloadFriendMarkers(this)
        LocationManager2.initLocate()?.let {
            myMarkerView!!.latLng = LatLng(it.latitude, it.longitude)
            // once the map has its size, frame me and my friends
            map_view.post { HomeSheetActions.initMapCamera(this) }
        }

        chatSheetBehavior = BottomSheetBehavior.from(chat_view)
        conversationSheetBehavior = BottomSheetBehavior.from(sheet_conversation_list)
        friendSheetBehavior = BottomSheetBehavior.from(sheet_friend_list)
        chatSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        conversationSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        friendSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        chatSheetBehavior.setBottomSheetCallback(ChatSheetCallback(this))
        conversationSheetBehavior.setBottomSheetCallback(ConversationSheetCallback(this))
        friendSheetBehavior.setBottomSheetCallback(HomeSheetCallback(this))

        conversationAdapter = ConversationAdapter()
        conversation_recycler_view.layoutManager = LinearLayoutManager(this)
        conversation_recycler_view.adapter = conversationAdapter
        conversationAdapter.setOnItemClickListener { _, _, position ->
            conversationSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            HomeSheetActions.removeFriendMarker(this, conversationAdapter.getItem(position)!!.peer)
        }
        searchAdapter = SearchFriendAdapter(ArrayList())
        friend_recycler_view.layoutManager = LinearLayoutManager(this)
        friend_recycler_view.adapter = searchAdapter
        search_box.addTextChangedListener(searchBoxTextWatcher)
        // the keyboard's search key looks the typed number up on the server
        search_box.setOnEditorActionListener { v, _, _ -> searchNumber(v.text.toString().trim()); true }

        chat_back_btn.setOnClickListener(ChatBackClickListener(this))
        chat_btn.setOnClickListener(BottomSheetToggleClickListener(this))
        btn_add_friend.setOnClickListener(AddFriendClickListener(this))
        btn_search_friend.setOnClickListener { switchBottomSheet(this, friendSheetBehavior) }
        btn_guard.setOnClickListener {
            startActivity(Intent(this, LoadingActivity::class.java))
            com.here.chat.stat.StatSdk.trackPageEvent(com.here.chat.stat.StatConstants.Pages.HOME, com.here.chat.stat.StatConstants.Home.TO_GUARD)
        }
        iv_locate_me.setOnClickListener(MapToggleClickListener(this))
        one_key_help_view.setOnClickListener(OneKeyHelpClickListener(this))
        btn_user_center.setOnClickListener(OpenLocateClickListener(this))
        btn_timing_hide.setOnClickListener(TimingHideClickListener(this))
        btn_mini_program.setOnClickListener(MiniProgramClickListener(this))
        location_off_tip.setOnClickListener(OpenSettingsClickListener(this))
        ic_add_friend_iv_red_point.visibility = if (PrefsManager.getBoolean("guide_add_friend_red_point", true)) View.VISIBLE else View.GONE

        chat_view.setOnPlaySendFaceAnimListener(FaceAppearanceAnimator(this))
        chat_view.setOnPlayReceiveFaceAnimListener(ReceiveFaceAnimator(this))
        LocationManager2.addLocationUpdateListener(myLocationListener)
        LocationManager2.addFriendAddedListener(friendLocationListener)
        FriendManager.addFriendDeletedListener(friendRemovedCallback)
        FriendManager.addFriendAddedListener(friendAddedListener)
        FriendManager.addFriendDeletedListener(friendDeletedListener)
        GuardManager.addSendSOSListener(sosListener)
        guarded_avatar_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        guarded_avatar_list.adapter = guardedAvatarAdapter
        GuardManager.guardListeners.add(guardListener)
        if (GuardManager.initStatus == GuardManager.InitStatus.INIT) GuardManager.initGuard() else guardListener(null, null)
        IMSDKManager.addConversationChangeListener(conversationChangeListener)
        // within the timing-hide window no locate runs; at its end I am located (and reported) again
        TimingHideManager.setListener { hiding -> if (hiding) LocationManager2.destroyLocationService() else LocationManager2.setSingleTask(FrequentSingleLocate()) }
        TimingHideManager.ensureInitialized()
        // the push token reaches the server: Huawei registers with an activity, Umeng hands its token on
        if (PushFacade.isActive()) PushFacade.run { setCallback(HuaWeiPushTokenGotListener); attach(this@HomeActivity) }
        if (PushFacade.isVisible()) PushFacade.addListener { ApiClient2.createService(ApiService::class.java).bindUmengPushToken(BindPushTokenReq(it)).subscribeOn(Schedulers.io()).subscribe({}, ErrorLogConsumer) }
        disposables.add(ScreenshotMonitor.observeScreenshots(this).subscribe(ScreenshotHandler<String>(), ErrorLogConsumer))
        // my friends: the saved list, then the server's (friends' locations are asked for by this list)
        disposables.add(FriendManager.initFriendsIfEmpty().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnNext { if (!intentFriendShown) handleIntent(intent) }
                .flatMap { FriendManager.syncFriends() }.subscribe({ LocationManager2.updateFriendLocationsIfNeed() }, ErrorLogConsumer))

        shouldShowWelcomeGuide = !PrefsManager.getBoolean("show_guide_welcome_home", false)
        if (PrefsManager.getBoolean("show_guide_welcome_home", false).not()) {
            welcome_layout.visibility = View.VISIBLE
            handler.postDelayed(HideWelcomeLayoutRunnable(this), 2000)
        }
        if (!InitManager.isBackgroundMarked) handler.postDelayed(ColdStartPopupRunnable(this), 3000)
        com.melrelor.checkupdate.UpdateChecker.getInstance().checkUpdate(packageName, this, CheckUpdateListener(), false)
        loadConversations()
        showRedPointIfNeeded(this)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /** A friend uid in the intent (launcher, notification) opens the chat with that friend. */
    private fun handleIntent(intent: Intent) {
        val uid = intent.getStringExtra(KEY_CHAT_UID) ?: intent.getStringExtra("key_notification_friend_uid") ?: NotificationHelper.currentSender
        if (!uid.isNullOrEmpty() && FriendManager.isFriend(uid!!)) {
            // the friend's chat is the first camera move: the first framing (initMapCamera) would cancel it
            hasLocatedOnce = true
            intentFriendShown = true
            HomeSheetActions.removeFriendMarker(this, uid)
        }
    }

    override fun onResume() {
        super.onResume()
        map_view.onResume()
        isVisibleToUser = true
        location_off_tip.visibility = if (LocationPermissionActivity.isLocationEnabled(this)) View.GONE else View.VISIBLE
        map?.let { HomeSheetActions.refreshMarkerPositions(this) }
    }

    override fun onPause() {
        super.onPause()
        map_view.onPause()
        isVisibleToUser = false
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        disposables.clear()
        LocationManager2.removeLocationUpdateListener(myLocationListener)
        LocationManager2.removeFriendAddedListener(friendLocationListener)
        FriendManager.removeFriendDeletedListener(friendRemovedCallback)
        FriendManager.removeFriendAddedListener(friendAddedListener)
        FriendManager.removeFriendDeletedListener(friendDeletedListener)
        GuardManager.removeSendSOSListener(sosListener)
        GuardManager.removeGuardListener(guardListener)
        IMSDKManager.removeConversationChangeListener(conversationChangeListener)
        map_view.onDestroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        when {
            chatSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN -> closeChat()
            conversationSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN -> conversationSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            friendSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN -> friendSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            else -> super.onBackPressed()
        }
    }

    @JvmName("map2Getter")
    fun getMap2(): TencentMap = map!!

    @JvmName("applyLocateState")
    fun setLocateState(state: LocateState) {
        if (state == LocateState.MAP_SHOW_ALL) HomeSheetActions.showAllFriendsOnMap(this)
        HomeSheetActions.setLocateState(this, state)
    }

    fun getBottomSheetBehavior(): BottomSheetBehavior<*> = chatSheetBehavior

    fun getConversationBottomSheetBehavior(): BottomSheetBehavior<*> = conversationSheetBehavior

    fun getFriendBottomSheetBehavior(): BottomSheetBehavior<*> = friendSheetBehavior

    fun getCameraPaddingBottom(): Int =
            if (chatSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) cameraPaddingBottomOld else halfScreenHeight

    /**
     * Framed markers stay whole below the top bar and 守护: half a marker under 守护's bottom, at its
     * heartbeat's largest (1.1).
     */
    fun getCameraPaddingTop2(): Int =
            btn_guard.bottom + Math.ceil(AutoUtils.getPercentHeightSize(resources.getDimensionPixelSize(R.dimen.marker_bound_height)) * 1.1 / 2).toInt()

    fun getCameraPaddingLeftRight(): Int = (40 * resources.displayMetrics.density).toInt()

    fun getConversationAdapter(): ConversationAdapter = conversationAdapter

    fun getSpotlightView(): SpotlightView? = spotlightView

    fun setSpotlightView(view: SpotlightView?) {
        spotlightView = view
    }

    fun closeChat() {
        // the chat's text mode makes the sheet not hideable
        chatSheetBehavior.isHideable = true
        chatSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    fun loadConversations() {
        conversationAdapter.setNewData(IMSDKManager.getConversationList().filter { FriendManager.isFriend(it.peer) })
    }

    fun openUserCenter(uid: String) {
        startActivity(Intent(this, UserCenterActivity::class.java))
        overridePendingAnimation()
    }

    fun overridePendingAnimation() {
        overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
    }

    /** True while the camera still frames me and my nearby friends as last set. */
    fun isMapPartShown(): Boolean = map != null && CameraChangeListener(this).refreshLocateState(this) == LocateState.MAP_SHOW_PART

    fun refreshMapView() {
        HomeSheetActions.centerMeOfMyFriendsOnMap(this)
    }

    /** The bar over the map shows only while no chat is open. */
    fun updateTitleBar() {
        home_top_bar.visibility = if (chatSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) View.VISIBLE else View.GONE
    }

    /** The first time the chat closes while I have no friend yet, the add-friend guide opens. */
    fun showAddFriendGuideIfNeed() {
        if (FriendManager.getRealFriendsCount() == 0 && !PrefsManager.getBoolean("show_guide_add_friend", false)) {
            PrefsManager.putBoolean("show_guide_add_friend", true)
            startActivity(Intent(this, AddFriendGuideActivity::class.java))
        }
    }

    fun tourGuide() {
        if (friendMarkerViews.isNotEmpty()) handler.post(WelcomeGuideRunnable(this))
    }

    /** The user with the typed number, shown in the search result dialog (add friend, or chat with a friend). */
    private fun searchNumber(number: String) {
        search_loading.visibility = View.VISIBLE
        disposables.add(FriendManager.searchFriend2(number).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            hideLoading(this)
            val user = it.data!!
            SearchFriendResultDialog().apply { setFriendInfo(user.nickName ?: number, user.headImgUrl, user.uid, 1, user.phoneHash ?: "") }
                    .show(supportFragmentManager, "search_friend_result")
        }, { ErrorRecoveryConsumer(this).accept(it); ToastUtil.showStringRes(R.string.search_no_result) }))
    }

    /** Local contacts whose name holds the text; an empty text clears the list. */
    private fun searchFriends(text: String) {
        search_box.removeTextChangedListener(searchBoxTextWatcher)
        if (text.isEmpty()) {
            searchAdapter.setNewData(ArrayList())
            search_box.addTextChangedListener(searchBoxTextWatcher)
            return
        }
        search_loading.visibility = View.VISIBLE
        disposables.add(ContactsManager.observeConvertedContacts()
                .map { contacts ->
                    val items = ArrayList<ContactItem>()
                    contacts.filter { (it.nickName ?: "").contains(text) }.mapTo(items) {
                        ContactItem().apply { itemType = ContactItem.typeRecommend; contact = it }
                    }
                    if (items.isEmpty()) items.add(ContactItem().apply { itemType = ContactItem.typeGroup; title = getString(R.string.search_no_result) })
                    items
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SearchResultConsumer(this, searchAdapter), ErrorRecoveryConsumer(this)))
    }

    /** The conversation list: friend avatar and name, the last message, and an unread mark. */
    class ConversationAdapter : BaseQuickAdapter<TIMConversation, ChatSessionViewHolder>(R.layout.item_conversation) {
        override fun convert(helper: ChatSessionViewHolder, item: TIMConversation) {
            val friend = FriendManager.getFriendBean(item.peer)
            helper.setText(R.id.conversation_name_tv, friend?.displayName ?: item.peer)
            helper.setText(R.id.conversation_msg_tv, item.getLastMessage()?.getDisplayText() ?: "")
            helper.setVisible(R.id.conversation_unread_iv, IMSDKManager.getUnreadConversationPeers().contains(item.peer))
            ImageLoader.loadCircleImage(helper.getView(R.id.conversation_icon_sdv), friend?.headImgUrl)
        }
    }

    companion object {
        const val KEY_LAUNCH_TYPE = "key_launch_type"
        const val KEY_CHAT_UID = "key_chat_uid"
        @JvmField
        val LAUNCHER = Launcher

        @JvmStatic
        fun createIntent(context: Context, type: Int, uid: String?): Intent = Launcher.createIntent(context, type, uid)
    }
}

fun setMapRotateTiltEnabled(map: TencentMap, enabled: Boolean) {
    map.uiSettings.setRotateGesturesEnabled(enabled)
    map.uiSettings.setTiltGesturesEnabled(enabled)
}

fun hideSlideBars(activity: HomeActivity) {
    activity.iv_locate_me.visibility = View.GONE
    activity.one_key_help_view.visibility = View.GONE
}

fun showSlideBars(activity: HomeActivity) {
    activity.iv_locate_me.visibility = View.VISIBLE
    activity.one_key_help_view.visibility = View.VISIBLE
}

/** After the chat closes: the selected friend's marker shrinks and the camera goes back. */
fun restoreChat(activity: HomeActivity, chatId: String?) {
    HomeSheetActions.resetMarkerAfterChat(activity, chatId)
}

fun clearChatSelection(activity: HomeActivity) {
    activity.selectedFriendMarker?.deselect()
    activity.selectedFriendMarker = null
    activity.isMarkerSelected = false
}

fun hideKeyboard(activity: HomeActivity) {
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
}

/** The conversation button shows a red point while a conversation has unread messages. */
fun showRedPointIfNeeded(activity: HomeActivity) {
    activity.chat_btn_red_point.visibility =
            if (IMSDKManager.getUnreadConversationPeers().isNotEmpty()) View.VISIBLE else View.GONE
}

fun refreshConversationAdapter(activity: HomeActivity) {
    activity.loadConversations()
}

/** Once a sheet closes the marker order follows the conversations again. */
fun updateSheetState(activity: HomeActivity) {
    HomeSheetActions.updateMarkerHierarchy(activity)
    HomeSheetActions.resumeGuideIfIdle(activity)
}

fun hideLoading(activity: HomeActivity) {
    activity.search_loading.visibility = View.GONE
}

/** Centre of the friend's marker on screen, or null when the friend has no marker. */
fun getFriendMarkerPoint(activity: HomeActivity, uid: String): PointF? {
    val marker = findFriendMarker(activity, uid) ?: return null
    return PointF(marker.x + marker.width / 2f, marker.y + marker.height / 2f)
}

/** Opens the chat sheet on the friend. */
fun showChatView(activity: HomeActivity, uid: String) {
    activity.conversationSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    activity.getFriendBottomSheetBehavior().state = BottomSheetBehavior.STATE_HIDDEN
    activity.chat_view.setFriendId(uid)
    activity.chatSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
}

fun findFriendMarker(activity: HomeActivity, uid: String): FriendMarkerView? =
        activity.friendMarkerViews.firstOrNull { it.uid == uid }

/** A friend without a location is shown alone in the middle, and the chat opens on it. */
fun showInvalidLocationFriend(activity: HomeActivity, uid: String) {
    activity.layout_chat_invalid_friend.visibility = View.VISIBLE
    activity.fmv_invalid_location.uid = uid
    activity.fmv_invalid_location.loadAvatar(FriendManager.getFriendAvatarUrl(uid))
    showChatView(activity, uid)
}

/** Opens one sheet and closes the other two. */
fun switchBottomSheet(activity: HomeActivity, behavior: BottomSheetBehavior<*>) {
    for (other in listOf(activity.chatSheetBehavior, activity.conversationSheetBehavior, activity.getFriendBottomSheetBehavior())) {
        if (other !== behavior) other.state = BottomSheetBehavior.STATE_HIDDEN
    }
    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
}
