/*
 * Runs a chat screen for one friend at a time: a message list, an input bar that switches between
 * text mode and a face-picker panel, and a strip of recent photos for sending images. setFriendId
 * is the entry point on each friend switch. It saves the previous friend's draft, resets history
 * paging, rebinds the adapters and picks the input mode, and then plays unread faces and loads the
 * first history page. Incoming messages reach the view through IMSDKManager listeners that are
 * added in onAttachedToWindow and removed in onDetachedFromWindow; face events go through a
 * main-looper handler. ChatStateManager holds the current friend and each friend's saved chat
 * type, and most methods read it, so setCurrentFriend must run before them.
 */
package com.here.chat.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import com.here.chat.R
import com.here.chat.util.DrawableFactory
import com.here.chat.util.ToastUtil
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.manager.ChatType
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.logic.manager.PhotoManager
import com.here.chat.logic.manager.RobotManager
import com.here.chat.logic.manager.MessageUtils
import com.here.chat.logic.manager.ChatAdapterItem
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.logic.manager.ChatItemTypes
import com.here.chat.logic.manager.FaceManager
import com.here.chat.logic.manager.FaceSoundManager
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.NotificationHelper
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.adapter.ChatListAdapter
import com.here.chat.ui.adapter.ChatPhotoAdapter
import com.here.chat.ui.adapter.FacePagerAdapter
import com.here.chat.view.BottomSlidePanel
import com.here.chat.view.MyBottomSheetBehavior
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMFaceElem
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.ext.message.TIMMessageReceipt
import com.tencent.imsdk.ext.message.TIMMessageReceiptListener
import com.wooplr.spotlight.SpotlightView
import com.zhy.autolayout.utils.AutoUtils
import kotlinx.android.synthetic.main.chat_view.view.*

import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * All three constructors call initView, so the layout is inflated and the listeners are wired
 * before any public method can run. Property initializers run before those constructor bodies, so
 * the activity cast happens first.
 */
class ChatView : LinearLayout {

    /**
     * The hosting context must be a FragmentActivity; any other context makes this cast throw
     * while the view is being built.
     */
    private val activity: FragmentActivity = getContext() as FragmentActivity

    lateinit var mChatAdapter: ChatListAdapter
    lateinit var faceAnimBottomView: BottomSlidePanel

    private lateinit var mFaceViewPager: ViewPager
    private lateinit var mIndicatorContainerOfFacePage: LinearLayout
    private lateinit var mFaceChatView: View
    /**
     * Cursor for history paging. Null means no page has been loaded for the current friend, which
     * makes the next load fetch the newest page and scroll to the bottom.
     */
    private var lastLocalMessage: TIMMessage? = null

    var isListenerAttached = false
    /**
     * Blocks overlapping history requests while one is in flight. Repeated scroll callbacks at
     * position 1 would otherwise start several loads.
     */
    private var isLoadingHistory = false

    private val pageChangeListener = PageChangeListener(this)

    private var isPhotoPanelShown = false

    private var bottomSheetBehavior: MyBottomSheetBehavior<View>? = null
    private var staggeredLayoutManager: StaggeredGridLayoutManager? = null

    /**
     * When this is above 0 at the time setFriendId runs, the face input opens instead of the saved
     * mode. setFriendId resets it to 0 at its end, so it applies to a single friend switch.
     */
    private var defaultFacePage = 0
    private var photoAdapter: ChatPhotoAdapter? = null

    /**
     * Index of the indicator dot that is currently drawn as selected. PageChangeListener resets
     * that dot before it marks the new one.
     */
    private var pageIndex = 0
    private var lastClickTime: Long = 0

    private var spotLight: SpotlightView? = null
    private var onPlayReceiveFaceAnimListener: ((uid: String, count: Int, drawable: Drawable) -> Unit)? = null
    private var onPlaySendFaceAnimListener: ((uid: String, drawable: Drawable, startPoint: PointF, endPoint: PointF, type: Int) -> Unit)? = null

    /**
     * Cached conversation. getConversation replaces it whenever the current friend differs from
     * its peer.
     */
    private var conversation: TIMConversation? = null
    /**
     * Every face page built by createFaceViews is kept here so that a send-animation listener set
     * later still reaches each page.
     */
    private val faceViews = ArrayList<FaceView>()

    /**
     * Comes from the hasMore flag of the last history page. Once it is false, getLocalChatMessages
     * returns at once until setFriendId resets it to true.
     */
    private var isHistoryEnabled = true

    /**
     * Unsent drafts keyed by friend uid. setFriendId writes an entry when switching away with text
     * present, and sending removes the entry.
     */
    private val chatTextHistoryMap = HashMap<String, String>()

    var imageFolder: PhotoManager.ImageFolder? = null
    private var imageInfos: ArrayList<PhotoManager.ImageInfo>? = null

    /**
     * Posts the face event to the main-looper handler, so playReceiveFaceAnim always runs on the
     * main thread whatever thread the SDK calls from.
     */
    private val receiveFaceMsgListener: (String, Int, Int) -> Unit = { uid, index, count ->
        handler.sendMessage(Message.obtain(handler, 0, FaceInfo(uid, index, count)))
    }

    /**
     * Scrolls the chat list to its last item on every layout pass. It is attached and detached
     * only through addOnGlobalLayoutListenerIfNeed and removeGlobalLayoutListener.
     */
    val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = ChatListLayoutListener(this)

    private val textWatcher: TextWatcher = EditTextWatcher(this)

    /**
     * Messages from anyone other than the current friend are dropped here. Example: with friend
     * "a" open, a text from "b" adds no row.
     */
    private val receiveTextMsgListener: (String, ChatAdapterItem) -> Unit = { uid, item ->
        if (uid == ChatStateManager.getCurrentFriend()) {
            addMessage(item)
        }
    }

    /**
     * Registered with addFaceListener in onAttachedToWindow; it appends items under the same
     * current-friend check as the text listener.
     */
    private val receiveUnknownMsgListener: (String, ChatAdapterItem) -> Unit = { uid, item ->
        if (uid == ChatStateManager.getCurrentFriend()) {
            addMessage(item)
        }
    }

    private val receiveImageMsgListener: (String, ChatAdapterItem) -> Unit = { uid, item ->
        if (uid == ChatStateManager.getCurrentFriend()) {
            addMessage(item)
        }
    }

    /**
     * Bound to the main looper, so delayed face messages play in order on the UI thread.
     */
    private val handler = FaceAnimHandler(this, Looper.getMainLooper())

    /**
     * Any read receipt redraws the whole list, not only the rows it concerns.
     */
    private val receiptListener: TIMMessageReceiptListener = MessageReceiptListener(this)

    constructor(context: Context) : super(context) {
        initView(getContext())
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(getContext())
    }

    constructor(context: Context, attrs: AttributeSet, defStyleRes: Int) : super(context, attrs, defStyleRes) {
        initView(getContext())
    }

    fun getDefaultFacePage(): Int { return defaultFacePage }
    fun setDefaultFacePage(page: Int) { defaultFacePage = page }

    fun getActivity(): FragmentActivity { return activity }

    fun getSpotLight(): SpotlightView? { return spotLight }
    fun setSpotLight(spotLight: SpotlightView?) { this.spotLight = spotLight }

    fun getOnPlayReceiveFaceAnimListener(): ((uid: String, count: Int, drawable: Drawable) -> Unit)? {
        return onPlayReceiveFaceAnimListener
    }

    fun setOnPlayReceiveFaceAnimListener(listener: ((uid: String, count: Int, drawable: Drawable) -> Unit)?) {
        this.onPlayReceiveFaceAnimListener = listener
    }

    /**
     * Stores the listener and copies it onto each existing face page. The pages are created in
     * initView, so a listener set at any later time still reaches all of them.
     */
    fun setOnPlaySendFaceAnimListener(listener: ((uid: String, drawable: Drawable, startPoint: PointF, endPoint: PointF, type: Int) -> Unit)?) {
        onPlaySendFaceAnimListener = listener
        for (view in faceViews) {
            view.onPlaySendFaceAnimListener = listener
        }
    }

    fun getOnPlaySendFaceAnimListener(): ((uid: String, drawable: Drawable, startPoint: PointF, endPoint: PointF, type: Int) -> Unit)? {
        return onPlaySendFaceAnimListener
    }

    /**
     * Returns the cached conversation unless the current friend is non-empty and differs from its
     * peer. Example: cached peer "a" with current friend "b" fetches a new C2C conversation for
     * "b"; an empty current friend keeps the cached one.
     */
    private fun getConversation(): TIMConversation? {
        val uid = ChatStateManager.getCurrentFriend()
        if (conversation == null) {
            conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, uid)
        } else if (!TextUtils.isEmpty(uid) && uid != conversation!!.peer) {
            conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, uid)
        }

        return conversation
    }

    /**
     * Order matters here: the list adapter is bound first, then the face pages are built into a
     * separately inflated view. That view is handed to BottomSlidePanel inside content_container,
     * and the indicator count equals the number of face pages.
     */
    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.chat_view, this)
        // Inflated without a parent; BottomSlidePanel places it inside content_container.
        mFaceChatView = LayoutInflater.from(context).inflate(R.layout.chat_view_face, null)
        mChatAdapter = ChatListAdapter(ArrayList())

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        chat_list.layoutManager = layoutManager
        chat_list.setHasFixedSize(true)

        mChatAdapter.bindToRecyclerView(chat_list)

        mFaceViewPager = mFaceChatView.findViewById(xyz.nordador.R.id.face_viewpager) as ViewPager
        val views = createFaceViews(context)
        mFaceViewPager.adapter = FacePagerAdapter(views)

        mIndicatorContainerOfFacePage = mFaceChatView.findViewById(R.id.container_indicator) as LinearLayout

        faceAnimBottomView = BottomSlidePanel(context, content_container, mFaceChatView)

        // One dot is created per face page, with the first one selected to match the initial
        // pageIndex of 0.
        createIndicators(views.size)
        edit_text.addTextChangedListener(textWatcher)
        edit_text.setOnEditorActionListener(EditorActionListener(this))
        edit_text.onFocusChangeListener = FocusChangeListener(this)
        edit_text.setOnClickListener(LastPositionClickListener(this))
        // Stops parent views from intercepting the edit text's touches, so its own scrolling still
        // works inside the panels.
        edit_text.setOnTouchListener(DisallowInterceptTouchListener)

        // The scroll listener set up there needs this layout manager to read the first visible
        // position.
        setListenersAndCallback(layoutManager)

        // Clicks are ignored while the face panel is animating.
        face_btn_layout.setOnClickListener {
            if (!faceAnimBottomView.isAnimating()) {
                switchInputMode()
            }
        }

        // After sending, the field and this friend's draft entry are cleared, so the sent text is
        // not restored on a later switch back.
        btn_send_layout.setOnClickListener {
            sendMsg(edit_text.text.toString())

            edit_text.setText("")
            chatTextHistoryMap.remove(ChatStateManager.getCurrentFriend())
        }

        // Toggles the photo strip, and is ignored while the face panel animates. Opening hides the
        // keyboard first and shows the strip 200 ms later through PhotoPanelTask; closing hides it
        // at once.
        photo_btn_layout.setOnClickListener {
            if (!faceAnimBottomView.isAnimating()) {
                lastClickTime = System.currentTimeMillis()
                if (!isPhotoPanelShown) {
                    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(edit_text.windowToken, 0)
                    postDelayed(PhotoPanelTask(this), 200L)

                    StatSdk.trackPageEvent(StatConstants.Pages.CAMERA, StatConstants.Camera.PHOTO_SENDER_OPEN)
                } else {
                    hidePhotoPanel()
                    StatSdk.trackPageEvent(StatConstants.Pages.CAMERA, StatConstants.Camera.PHOTO_SENDER_CLOSE)
                }
            }
        }
    }

    /**
     * Does nothing unless the strip is visible. It resets the icon and the flag and scrolls back
     * to the first photo before hiding.
     */
    fun hidePhotoPanel() {
        if (small_recyclerView.visibility == View.VISIBLE) {
            photo_btn_icon.setImageResource(R.drawable.icon_photo)
            isPhotoPanelShown = false
            small_recyclerView.scrollToPosition(0)
            small_recyclerView.visibility = View.GONE
        }
    }

    /**
     * Inserts a default-type item at position 0, ahead of the photos. photoAdapter must already
     * exist, and setFriendId creates it.
     */
    fun addCameraItem() {
        val itemType = ChatItemTypes()
        itemType.type = ChatItemTypes.defaultType()
        photoAdapter!!.addData(0, itemType)
        photoAdapter?.notifyDataSetChanged()
    }

    /**
     * Restores the input mode saved for the current friend without hiding the keyboard. Chat types
     * other than TXT and FACE leave the bar as it is. It requires a current friend.
     */
    private fun refreshInputMode() {
        val uid = ChatStateManager.getCurrentFriend()!!
        val type = ChatStateManager.getChatType(uid)
        when (type) {
            ChatType.TXT -> showTextInputMode(false)
            ChatType.FACE -> showFaceInput(false, false)
            else -> {
            }
        }
    }

    /**
     * Shows the send button only when the field holds text, hides the face panel and saves TXT as
     * this friend's mode. After 200 ms the field becomes multi-line, up to 4 lines, with the
     * cursor at the end.
     */
    private fun showTextInputMode(isHideInput: Boolean) {
        title_bar.setImageResource(R.drawable.chat_bar_text)
        face_btn_icon.setImageResource(R.drawable.face_normal)

        if (TextUtils.isEmpty(edit_text.text.toString())) {
            photo_btn_layout.visibility = View.VISIBLE
            btn_send_layout.visibility = View.GONE
        } else {
            photo_btn_layout.visibility = View.GONE
            btn_send_layout.visibility = View.VISIBLE
        }

        // In text mode the bottom sheet cannot be hidden; face mode turns this back on.
        bottomSheetBehavior?.isHideable = false

        faceAnimBottomView.hide(true)

        if (isHideInput) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(edit_text.windowToken, 0)
        }

        ChatStateManager.saveChatType(ChatStateManager.getCurrentFriend(), ChatType.TXT)

        postDelayed({
            edit_text.setSingleLine(false)
            edit_text.maxLines = 4
            edit_text.setSelection(edit_text.text.toString().length)
        }, 200L)
    }

    /**
     * Face mode makes the field single-line and always shows the photo button, even when text is
     * present. It saves FACE as this friend's mode and may schedule a one-time guide.
     */
    private fun showFaceInput(isHideInput: Boolean, isAnim: Boolean) {

        title_bar.setImageResource(R.drawable.chat_bar_face)

        face_btn_icon.setImageResource(R.drawable.face_pressed)
        bottomSheetBehavior?.isHideable = true

        faceAnimBottomView.show(isAnim)

        edit_text.setSingleLine(true)

        edit_text.setSelection(edit_text.text.toString().length)
        photo_btn_layout.visibility = View.VISIBLE
        btn_send_layout.visibility = View.GONE

        // Clearing focus matters because FocusChangeListener switches back to text mode when the
        // field gains focus. Without it, the field could keep focus in face mode and a later tap
        // would not fire the switch.
        edit_text.clearFocus()

        if (isHideInput) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(edit_text.windowToken, 0)
        }


        val uid = ChatStateManager.getCurrentFriend()!!
        ChatStateManager.saveChatType(uid, ChatType.FACE)
        //显示引导界面
        if (ChatStateManager.isChattingWith("DALTAVIA_VF_X002")) {
            if (RobotManager.hasVfRobot()) {
                if (PrefsManager.getBoolean("show_guide_face", false) == false) {
                    postDelayed(FaceGuideTask(this), 500)
                    PrefsManager.putBoolean("show_guide_face", true)
                }
            }
        }
    }

    private fun setListenersAndCallback(layoutManager: LinearLayoutManager) {

        // The callback resends the given message. A text is sent again using its display text; an
        // image is sent again from its local path. Other element types are ignored.
        mChatAdapter.deleteListener = { timMsg: TIMMessage ->
            when (MessageUtils.getMessageType(timMsg)) {
                TIMElemType.Text -> {
                    sendMsg(MessageUtils.getDisplayText(timMsg))
                }
                TIMElemType.Image -> {//resend image message
                    val elem = timMsg.getElement(0) as TIMImageElem
                    // If the local file is gone, the user sees a toast and nothing is sent.
                    val file = File(elem.path)
                    if (!file.exists()) {
                        ToastUtil.showShort(context.getString(R.string.toast_resend_image_failed))
                    } else {
                        val paths = ArrayList<String>()
                        paths.add(elem.path)
                        sendImage(paths)
                    }
                }
                else -> {
                }
            }
        }

        chat_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Loads an older page whenever item 1 is the first visible row. Example: scrolling
                // up until row 1 is at the top starts a load, and further scroll events are
                // blocked by isLoadingHistory until it returns.
                if (layoutManager.findFirstVisibleItemPosition() == 1) {
                    getLocalChatMessages()
                }
            }
        })

        mFaceViewPager.addOnPageChangeListener(pageChangeListener)
    }

    /**
     * Builds one FaceView per face group and gives each the group's index as pressedPosition. Each
     * page is added both to the returned pager list and to faceViews.
     */
    private fun createFaceViews(context: Context): List<FaceView> {
        val views = ArrayList<FaceView>()
        FaceManager.getFaceGroups().forEachIndexed { index, faces ->
            val faceView = FaceView(context)
            faceView.pressedPosition = index
            faceView.faces.clear()
            faceView.faces.addAll(faces)
            faceView.adapter.notifyDataSetChanged()
            views.add(faceView)
            AutoUtils.auto(faceView)

            faceViews.add(faceView)
        }
        return views
    }

    /**
     * Appends the item and scrolls to the new last row.
     */
    private fun addMessage(message: ChatAdapterItem) {
        mChatAdapter.addData(message)
        val recyclerView = chat_list
        recyclerView.scrollToPosition(mChatAdapter.getItemCount() - 1)
    }

    /**
     * Dots are square, sized from indicator_size, with left and bottom margins equal to that size.
     * Example: a count of 3 gives dots 0, 1 and 2, with only dot 0 selected.
     */
    private fun createIndicators(count: Int) {
        mIndicatorContainerOfFacePage.removeAllViews()
        for (i in 0..count - 1) {
            val indicator = View(context)
            if (i == 0) {
                indicator.setBackgroundResource(R.drawable.shape_indicator_selected)
            } else {
                indicator.setBackgroundResource(R.drawable.shape_indicator_normal)
            }
            val size = context.getResources().getDimension(R.dimen.indicator_size).toInt()
            val params = LayoutParams(size, size)
            params.bottomMargin = size
            params.leftMargin = size

            mIndicatorContainerOfFacePage.addView(indicator, params)
        }
    }

    /**
     * Pages backwards through local history. Each result is inserted at position 0, above the rows
     * already shown, and the returned message becomes the cursor for the next call.
     */
    private fun getLocalChatMessages() {
        if (!isHistoryEnabled) {
            return
        }
        if (isLoadingHistory) {
            return
        }

        isLoadingHistory = true
        // This call requires a conversation for the current friend.
        val conversation = getConversation()!!
        IMSDKManager.getMessages(MessageUtils.getConversationExt(conversation), PAGE_SIZE, lastLocalMessage,
                { msgBean, message, hasMore ->
                    isLoadingHistory = false
                    mChatAdapter.addData(0, msgBean)
                    // When hasMore is false, isHistoryEnabled stops any further loads for this
                    // friend.
                    isHistoryEnabled = hasMore
                    // only the first page scrolls to the newest message
                    if (lastLocalMessage == null) {
                        chat_list.scrollToPosition(mChatAdapter.getItemCount() - 1)
                    }
                    // The message passed back with this page becomes the starting point of the
                    // next request.
                    lastLocalMessage = message
                },
                { code, desc, _ ->
                    DaltaviaLog.error(TAG, String.format("getLocalChatMessages failed $code, $desc"))
                    // Failure only clears the in-flight flag, so a later scroll can retry.
                    // isHistoryEnabled stays unchanged.
                    isLoadingHistory = false
                }, false)
    }

    /**
     * Turns a 0 to 1 fraction into the alpha byte of a white background. Example: 0.5 becomes 127,
     * which gives "7f" and the color "#7fFFFFFF"; 0.02 becomes 5, which gives "5" padded to "05".
     */
    fun setFacePageAlpha(alphaPercent: Float) {
        val percent = alphaPercent
        // Values outside 0 to 1 are ignored and leave the background unchanged.
        if (percent in 0.00..1.00) {
            var hex = Integer.toHexString((255 * percent).toInt())
            if (hex.length == 1)
                hex = "0" + hex
            DaltaviaLog.debug(TAG, "--" + hex)
            mFaceChatView.setBackgroundColor(Color.parseColor("#" + hex + "FFFFFF"))
        }

    }

    /**
     * Each listener added here has a matching removal in onDetachedFromWindow. The bottom sheet
     * behaviour is taken from the view with id chat_view, and photo_strip is set as its peek view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        IMSDKManager.addMessageListener(receiveTextMsgListener)
        IMSDKManager.addImageListener(receiveImageMsgListener)
        IMSDKManager.addFaceListener(receiveUnknownMsgListener)
        IMSDKManager.addUnreadListener(receiveFaceMsgListener)
        IMSDKManager.addReceiptListener(receiptListener)

        bottomSheetBehavior = MyBottomSheetBehavior.from(findViewById(R.id.chat_view) as ChatView)
        bottomSheetBehavior!!.setPeekView(small_recyclerView)
        // Paths delivered from outside this view are sent as images, and then the photo strip
        // closes.
        IMSDKManager.setPathsCallback {
            paths ->
            sendImage(paths)
            hidePhotoPanel()
        }
    }

    /**
     * Undoes every registration made in onAttachedToWindow, including the paths callback.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        IMSDKManager.removeMessageListener(receiveTextMsgListener)
        IMSDKManager.removeFaceListener(receiveUnknownMsgListener)
        IMSDKManager.removeUnreadListener(receiveFaceMsgListener)
        IMSDKManager.removeImageListener(receiveImageMsgListener)
        IMSDKManager.removeReceiptListener(receiptListener)
        IMSDKManager.setPathsCallback(null)
    }

    /**
     * The order matters here. The old friend's draft is saved before the new id is set, and the
     * new id must be set before the history, conversation, hint and mode lookups that read it.
     */
    fun setFriendId(friendId: String) {
        DaltaviaLog.verbose(TAG, "set friend id : $friendId")

        // An empty field removes the old friend's draft; otherwise the current text is stored
        // under the old friend's id.
        if (!TextUtils.isEmpty(ChatStateManager.getCurrentFriend())) {
            if (TextUtils.isEmpty(edit_text.text)) {
                chatTextHistoryMap.remove(ChatStateManager.getCurrentFriend())
            } else {
                chatTextHistoryMap.put(ChatStateManager.getCurrentFriend()!!, edit_text.text.toString())
            }
        }

        ChatStateManager.setCurrentFriend(friendId)

        mChatAdapter.conversationId = friendId
        mChatAdapter.peerIconUrl = FriendManager.getFriendAvatarUrl(friendId)
        // Clears the list; rows for the new friend come from history loading and incoming
        // messages.
        mChatAdapter.setNewData(ArrayList())

        // Resets history paging, so the next load starts from the newest page and scrolls to the
        // bottom.
        isLoadingHistory = false
        isHistoryEnabled = true
        lastLocalMessage = null

        mFaceViewPager.currentItem = defaultFacePage

        // Requires a friend bean for the new id, because the non-null assertion throws when it is
        // missing.
        val displayName = FriendManager.getFriendBean(ChatStateManager.getCurrentFriend()!!)!!.displayName
        val hint = context.getString(R.string.hint_msg_send).format(displayName)

        // Restores this friend's draft, or an empty string when there is none, with the cursor at
        // the end.
        edit_text.setText(getChatTextHistory())
        edit_text.setSelection(edit_text.text.toString().length)

        edit_text.hint = hint

        // Rounded border whose radius is half the photo icon's current height.
        val drawable = DrawableFactory.createRoundedDrawable(-1, photo_btn_icon.height / 2, 2, Color.parseColor("#FFC1C1C1"))
        edit_text.background = drawable

        NotificationHelper.currentSender = friendId

        DaltaviaLog.debug(TAG, "defaultFacePage = $defaultFacePage")
        edit_text.clearFocus()


        // The photo adapter and its two-row horizontal grid are rebuilt on every friend switch,
        // along with all four click listeners.
        photoAdapter = ChatPhotoAdapter(ArrayList())
        staggeredLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
        small_recyclerView.layoutManager = staggeredLayoutManager
        small_recyclerView.setHasFixedSize(true)
        photoAdapter!!.bindToRecyclerView(small_recyclerView)

        photoAdapter!!.photoClickListener = PreviewClickListener(this)
        photoAdapter!!.albumClickListener = PhotoGridClickListener(this)
        photoAdapter!!.cameraClickListener = CameraClickListener(this)
        photoAdapter!!.cameraSwitchClickListener = TakePictureClickListener(this)

        // A preset face page opens face input directly. Otherwise any unread messages are fetched
        // first and the saved mode is restored in their callback; with none, the mode is restored
        // at once.
        if (defaultFacePage > 0) {
            showFaceInput(false, false)
        } else {
            val uid = ChatStateManager.getCurrentFriend()!!
            val hasUnread = IMSDKManager.hasUnreadMsg(uid)
            DaltaviaLog.debug(TAG, "hasUnreadMsg = $hasUnread")
            if (hasUnread) {
                val uid = ChatStateManager.getCurrentFriend()!!
                IMSDKManager.fetchUnread(uid, { _ -> refreshInputMode() })
            } else {
                refreshInputMode()
            }
            hidePhotoPanel()
        }
        // This call also loads the first history page for the new friend.
        playUnreadFaceAnims(friendId)
        defaultFacePage = 0
    }

    /**
     * Opens face input without animation, then jumps to the given face page.
     */
    fun setFaceViewPager(index: Int) {
        showFaceInput(false, false)
        mFaceViewPager.currentItem = index
    }

    /**
     * Returns an empty string when there is no current friend or no draft is stored for it.
     */
    private fun getChatTextHistory(): String {
        if (!TextUtils.isEmpty(ChatStateManager.getCurrentFriend())) {
            if (chatTextHistoryMap.containsKey(ChatStateManager.getCurrentFriend())) {
                val uid = ChatStateManager.getCurrentFriend()!!
                return chatTextHistoryMap.get(uid) ?: ""
            }
        }
        return ""
    }

    /**
     * Marks the conversation read, loads the first history page, then schedules one animation per
     * unread face message. Example: three unread faces play after 150, 300 and 450 ms.
     */
    fun playUnreadFaceAnims(friendId: String) {
        if (TextUtils.isEmpty(friendId)) {
            return
        }
        val unreadFaceMessageList = loadUnreadFaceMessages(friendId)
        getLocalChatMessages()
        DaltaviaLog.debug(TAG, "readAllMsgToDisplay unreadFaceMessageList " + unreadFaceMessageList.size)
        unreadFaceMessageList.forEachIndexed { index, timMessage ->
            val timFaceElem = timMessage.getElement(0) as TIMFaceElem
            val data = timFaceElem.data
            val count = String(data).toInt()
            // play the faces one after another
            handler.sendMessageDelayed(Message.obtain(handler, 0, FaceInfo(timMessage.sender, timFaceElem.index, count)), (index + 1) * 150L)
        }
    }

    /**
     * Collects the unread face messages before calling markRead, then returns that list.
     */
    private fun loadUnreadFaceMessages(uid: String): List<TIMMessage> {
        NotificationHelper.currentSender = uid
        val unreadFaceMessageList = MessageUtils.getUnreadFaceMessages(getConversation()!!)
        IMSDKManager.markRead(getConversation()!!)
        // Only this exact uid sets the pref.
        if ("DALTAVIA_VF_X003" == uid) {
            PrefsManager.putBoolean("show_guide_reade_mother_msg", true)
        }
        return unreadFaceMessageList
    }

    /**
     * Replaces the chat bar's layout height with the given value.
     */
    fun setChatBarHeight(height: Int) {
        val layoutParams = chat_bar!!.layoutParams
        layoutParams.height = height
        chat_bar!!.layoutParams = layoutParams
    }

    /** The flag keeps the listener from being added twice. */
    fun addOnGlobalLayoutListenerIfNeed() {
        if (!isListenerAttached) {
            chat_list.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            isListenerAttached = true
        }
    }

    /**
     * Mirrors addOnGlobalLayoutListenerIfNeed, so repeated calls remove the listener at most once.
     */
    fun removeGlobalLayoutListener() {
        DaltaviaLog.verbose(TAG, "removeOnGlobalLayoutListenerIfNeed")
        if (isListenerAttached) {
            chat_list.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
            isListenerAttached = false
        }
    }

    /**
     * Flips between the two saved modes and hides the keyboard in both directions. Going from text
     * to face also closes the photo strip, animates the panel and sets sheet state 4.
     */
    private fun switchInputMode() {
        val uid = ChatStateManager.getCurrentFriend()
        when (ChatStateManager.getChatType(uid ?: "")) {
            ChatType.TXT -> {
                hidePhotoPanel()
                showFaceInput(true, true)
                bottomSheetBehavior?.setState(4)
            }
            ChatType.FACE -> showTextInputMode(true)
            else -> {
            }
        }
    }

    /**
     * Trims leading and trailing whitespace and sends what remains. Example: "  hi \n" is sent as
     * "hi", while "   " becomes empty and shows the empty-message toast.
     */
    private fun sendMsg(text: String) {
        val content = if (!TextUtils.isEmpty(text)) text.replace(Regex("^\\s+|\\s+$"), "") else text
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
            val item = ChatAdapterItem()
            // The item is created before sending so that both callbacks can look it up by
            // msgUniqueId. Its timMessage is assigned once sendText returns.
            val timMessage = IMSDKManager.sendText(getConversation()!!, content,
                    { _ -> notifyMsgItemUpdate(item.timMessage.msgUniqueId) },
                    { _, _, _ -> notifyMsgItemUpdate(item.timMessage.msgUniqueId) })
            // A null result means nothing was sent; an error toast is shown and no row is added.
            if (timMessage == null) {
                ToastUtil.showStringRes(R.string.error_send_message)
                return
            }
            item.timMessage = timMessage
            addMessage(item)
            return
        }
        ToastUtil.showStringRes(R.string.toast_cannot_send_empty)
    }

    /**
     * Appends the temporary image messages at once and scrolls to the end. Every progress, success
     * or error callback redraws the whole list.
     */
    private fun sendImage(paths: List<String>) {
        val tmpMsgs = IMSDKManager.sendImageMessages(getConversation()!!, paths,
                { _, _ -> mChatAdapter.notifyDataSetChanged() },
                { _ -> mChatAdapter.notifyDataSetChanged() },
                { _, _, _ -> mChatAdapter.notifyDataSetChanged() })
        mChatAdapter.addData(tmpMsgs)
        chat_list.scrollToPosition(mChatAdapter.getItemCount() - 1)
    }

    /**
     * Redraws the first matching row found from the end. Only self-sent items whose msgUniqueId
     * matches are considered; with no match, nothing is redrawn.
     */
    private fun notifyMsgItemUpdate(msgUniqueId: Long) {
        DaltaviaLog.debug(TAG, "notifyMsgItemUpdate")
        val data = mChatAdapter.data
        val iterator = data.listIterator(data.size)
        // the updated message is most likely one of the latest
        while (iterator.hasPrevious()) {
            val item = iterator.previous()
            if (item.itemType != ChatAdapterItem.TYPE_SELF || item.timMessage.msgUniqueId != msgUniqueId) {
                continue
            }
            DaltaviaLog.debug(TAG, "notifyMsgItemUpdate -" + msgUniqueId + " , positon = " + item.position)
            mChatAdapter.notifyItemChanged(item.position)
            break
        }
    }

    /**
     * Replaces the photo strip data with one item per image path from PhotoManager.getNewPictures.
     * With no folder, the strip is left empty; PhotoPanelTask adds the camera item afterwards.
     */
    private fun loadPhotos() {
        val items = ArrayList<ChatItemTypes>()
        imageFolder = PhotoManager.getNewPictures(context)
        // Left null if no image folder or data is found.
        imageInfos = imageFolder?.datas
        DaltaviaLog.verbose(TAG, "imageInfos.size = " + imageInfos?.size)
        imageInfos?.forEach { info ->
            val item = ChatItemTypes()
            item.path = info.path
            items.add(item)
        }
        photoAdapter!!.setNewData(items)
        photoAdapter?.notifyDataSetChanged()
    }

    private fun playReceiveFaceAnim(uid: String, index: Int, count: Int) {
        DaltaviaLog.verbose(TAG, "======>play receive face anim ===> uid: $uid index:$index count:$count")
        // Faces are played only while chatting with the uid. Unknown face indices and
        // missing drawables are logged and skipped.
        if (ChatStateManager.isChattingWith(uid)) {
            val face = FaceManager.getFaceItem(index)
            if (face != null) {
                DaltaviaLog.verbose(TAG, "show face index = $index, mCount = $count")
                // The sound plays before the drawable is checked, so it is heard even when the
                // drawable fails to load.
                FaceSoundManager.play(face.resAudio)
                val drawable = FaceManager.getFaceDrawable(context, face.resBig)
                if (drawable != null) {
                    onPlayReceiveFaceAnimListener?.invoke(uid, count, drawable)
                } else {
                    DaltaviaLog.error(TAG, "got null animate face drawable ")
                }
            } else {
                DaltaviaLog.error(TAG, "invalid face index = $index")
            }
        }
    }

    /**
     * Swaps the selected style from the previous dot to the new one. The null-safe calls skip a
     * position that has no dot.
     */
    private class PageChangeListener(private val view: ChatView) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            view.mIndicatorContainerOfFacePage.getChildAt(view.pageIndex)?.setBackgroundResource(R.drawable.shape_indicator_normal)
            view.mIndicatorContainerOfFacePage.getChildAt(position)?.setBackgroundResource(R.drawable.shape_indicator_selected)
            view.pageIndex = position
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * Keeps the newest message in view each time the list's layout changes.
     */
    private class ChatListLayoutListener(private val view: ChatView) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            view.chat_list.scrollToPosition(view.mChatAdapter.getItemCount() - 1)
        }
    }

    /**
     * Shows the photo button for empty text and the send button otherwise. This also runs in face
     * mode, where showFaceInput had hidden the send button.
     */
    private class EditTextWatcher(private val view: ChatView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            if (TextUtils.isEmpty(s)) {
                view.photo_btn_layout.visibility = View.VISIBLE
                view.btn_send_layout.visibility = View.GONE
            } else {
                view.photo_btn_layout.visibility = View.GONE
                view.btn_send_layout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Every message is read as a FaceInfo, whatever its what code.
     */
    private class FaceAnimHandler(private val view: ChatView, looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val info = msg.obj as FaceInfo
            view.playReceiveFaceAnim(info.userId, info.index, info.count)
        }
    }

    private class MessageReceiptListener(private val view: ChatView) : TIMMessageReceiptListener {
        override fun onRecvReceipt(receipts: List<TIMMessageReceipt>) {
            view.mChatAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The keyboard's send action does the same as the send button. It returns true only for that
     * action, so other actions keep their default handling.
     */
    private class EditorActionListener(private val view: ChatView) : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                view.sendMsg(view.edit_text.text.toString())
                view.edit_text.setText("")
                view.chatTextHistoryMap.remove(ChatStateManager.getCurrentFriend())
                return true
            }
            return false
        }
    }

    /**
     * Gaining focus switches to text mode without hiding the keyboard; losing focus does nothing.
     */
    private class FocusChangeListener(private val view: ChatView) : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (hasFocus) {
                view.showTextInputMode(false)
            }
        }
    }

    /**
     * Each tap moves the cursor to the end of the text.
     */
    private class LastPositionClickListener(private val view: ChatView) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.edit_text.setSelection(view.edit_text.text.toString().length)
        }
    }

    /**
     * A single shared instance serves every view. It returns false so the edit text still handles
     * the touch itself.
     */
    private object DisallowInterceptTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            v?.parent?.requestDisallowInterceptTouchEvent(true)
            return false
        }
    }

    /**
     * Runs 200 ms after the photo button opens the strip. It loads the photos and adds the camera
     * item only when requestCameraPermission returns true. The host context must be an Activity.
     */
    private class PhotoPanelTask(private val view: ChatView) : Runnable {
        override fun run() {
            view.loadPhotos()
            (view.context as android.app.Activity).let {
                if (com.here.chat.util.CameraPermissionHelper.requestCameraPermission(it, it.getString(R.string.dialog_set_camera_title),
                                it.getString(R.string.dialog_camera_permission_des))) view.addCameraItem()
            }
            view.small_recyclerView.visibility = View.VISIBLE
            view.isPhotoPanelShown = true
        }
    }

    companion object {
        private var TAG = "ChatView"
        /**
         * Number of messages requested per history page.
         */
        private var PAGE_SIZE = 50
    }
}
