/*
 * Shows a grid of faces and sends the touched one to the chat partner that ChatStateManager
 * reports, over a C2C conversation from the Tencent IM SDK. Every grid cell shares one touch
 * listener, which reads the cell's position from a view tag. A press posts SendFaceRunnable, which
 * repeats every 50 ms and, about every 100 ms, raises sendFaceCount and plays animation, vibration
 * and sound. Only on release, or on cancel after counting began, does sendFace send one message
 * carrying that count. The listener, runnable and sendFace share sendFaceCount, isSending and
 * lastSendTime, which ACTION_DOWN resets, so one press is handled at a time.
 */
package com.here.chat.ui.view

import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout

import com.here.chat.R
import com.here.chat.common.text.PrefUtils
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.logic.manager.FaceManager
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.logic.manager.InitManager
import com.here.chat.logic.manager.InstanceManager
import com.here.chat.ui.dialog.LongPressNotifySendFaceDialog
import com.here.chat.util.BoundedHistory
import com.here.chat.util.VibrationUtil
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager

class FaceView : LinearLayout {
    /**
     * Face items the grid shows; the adapter reads this list directly, so after changing it,
     * notifyDataSetChanged on the adapter is needed for the grid to redraw.
     */
    internal val faces = ArrayList<FaceManager.FaceItem>()
    private val gridView: GridView
    internal val adapter: FaceAdapter
    private val sendFaceRunnable = SendFaceRunnable()
    internal var pressedPosition = -1
    /**
     * Shared by every grid cell; it returns true for every event so the cell keeps receiving MOVE,
     * UP and CANCEL for the same press.
     */
    private val touchListener = View.OnTouchListener { v, event ->
        val position = v.getTag(R.id.tag_position) as Int
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                DaltaviaLog.verbose(TAG, "onTouch ACTION_DOWN ")
                // A new press resets the count and sets lastSendTime to now, so the runnable
                // counts nothing in its first ~100 ms and a short tap never enters the repeat
                // path.
                sendFaceCount = 0
                isSending = false
                sendFaceRunnable.view = v
                sendFaceRunnable.position = position

                lastSendTime = System.currentTimeMillis()
                // Runs the first tick soon after the press on the UI thread; the runnable then
                // keeps reposting itself.
                v.post(sendFaceRunnable)
            }
            MotionEvent.ACTION_MOVE -> {
                DaltaviaLog.debug(TAG, "onTouch ACTION_MOVE ")
            }
            MotionEvent.ACTION_UP -> {
                DaltaviaLog.verbose(TAG, "onTouch ACTION_UP ")
                // Stops the repeat loop before the final send so no tick runs after the message
                // goes out.
                v.removeCallbacks(sendFaceRunnable)
                if (!isSending) {
                    // play text view face small anim
                    notifySendFaceAnim(position, v)
                }
                // One message per press: a tap sends count 1 because sendFace raises 0 to 1, and a
                // hold of about 350 ms sends roughly 3.
                sendFace(position)

                // Holding long enough for five counted ticks turns the long-press hint off for
                // good through the preference.
                if (sendFaceCount >= 5) {
                    disableLongPressNotify()
                } else {
                    // collect message send time to check
                    if (PrefUtils.getBoolean("is_should_show_long_press_notify", true)) {
                        sendFaceMsgTimeQueue.add(System.currentTimeMillis())
                        // Once 10 release times are held, the hint shows if they span under 5 s,
                        // e.g. ten taps between 0 and 4,200 ms.
                        if (sendFaceMsgTimeQueue.size() == 10) {
                            val newestTime = sendFaceMsgTimeQueue.newest
                            val oldestTime = sendFaceMsgTimeQueue.oldest
                            if (newestTime - oldestTime < 5000L) {
                                showLongPressNotifyDialog()
                            }
                        }
                    }
                }

                isSending = false
            }
            // A cancelled press still sends the count its animations already showed, but a
            // cancelled plain tap sends nothing.
            MotionEvent.ACTION_CANCEL -> {
                v.removeCallbacks(sendFaceRunnable)
                if (isSending) {
                    sendFace(position)
                }
            }
        }
        true
    }

    private var conversation: TIMConversation? = null
        get() {
            val userId = ChatStateManager.getCurrentFriend()
            if (field != null) {
                if (TextUtils.isEmpty(userId) || userId == field!!.peer) {
                    // do nothing
                } else {
                    field = TIMManager.getInstance().getConversation(TIMConversationType.C2C, userId)
                }
            } else {
                field = TIMManager.getInstance().getConversation(TIMConversationType.C2C, userId)
            }

            return field
        }

    /**
     * 发送表情动画监听器
     */
    var onPlaySendFaceAnimListener: ((uid: String, drawable: Drawable, beginPos: PointF, endPos: PointF, faceCount: Int) -> Unit)? = null

    /**
     * True once the runnable has counted a tick in the current press; ACTION_UP uses it to tell a
     * hold from a tap.
     */
    private var isSending: Boolean = false

    // 最近发送表情的时间，用于判断是否显示长按提示
    private val sendFaceMsgTimeQueue = BoundedHistory<Long>()

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.face_view, this)
        gridView = findViewById(R.id.grid_view) as GridView

        adapter = FaceAdapter()
        gridView.adapter = adapter

        findViewById<View>(R.id.face_unlock_layout).visibility = View.GONE
        findViewById<View>(R.id.grid_view).visibility = View.VISIBLE
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.face_view, this)
        gridView = findViewById(R.id.grid_view) as GridView

        adapter = FaceAdapter()
        gridView.adapter = adapter

        findViewById<View>(R.id.face_unlock_layout).visibility = View.GONE
        findViewById<View>(R.id.grid_view).visibility = View.VISIBLE
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.face_view, this)
        gridView = findViewById(R.id.grid_view) as GridView

        adapter = FaceAdapter()
        gridView.adapter = adapter

        findViewById<View>(R.id.face_unlock_layout).visibility = View.GONE
        findViewById<View>(R.id.grid_view).visibility = View.VISIBLE
    }

    /**
     * Time of the last counted tick, or of ACTION_DOWN; the runnable counts a tick only 100 ms or
     * more after it.
     */
    private var lastSendTime: Long = 0
    /**
     * Ticks counted in the current press; sendFace sends it as the message payload.
     */
    private var sendFaceCount: Int = 0

    // 是否已经弹出提示通知框
    private var longPressNotifyShown: Boolean = false

    // 返回View相对于手机屏幕左上角的坐标
    private fun getScreenPosition(view: View): PointF {
        val locations = IntArray(2)
        view.getLocationOnScreen(locations)
        // The y value is shifted up by the status bar height, so a view at screen y 300 with a 75
        // px bar yields 225.
        val point = PointF(locations[0].toFloat(), (locations[1] - statusBarHeight).toFloat())
        return point
    }

    // 通过反射读取系统状态栏高度
    private val statusBarHeight: Int
        get() {
            // While the cache is unset, the height is read by reflection from the framework's
            // internal status_bar_height dimension and returned; if that lookup throws, the cached
            // value is returned.
            if (cachedStatusBarHeight < 0) {
                try {
                    val dimenClass = Class.forName("com.android.internal.R\$dimen")
                    val dimenInstance = dimenClass.newInstance()
                    val resId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimenInstance).toString())
                    return resources.getDimensionPixelSize(resId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return cachedStatusBarHeight
        }

    private fun showLongPressNotifyDialog() {
        // The flag limits the hint to one showing per FaceView instance; the top activity serves
        // as the dialog context.
        if (!longPressNotifyShown) {
            longPressNotifyShown = true
            val context = InitManager.getTopActivity() as Context
            LongPressNotifySendFaceDialog(context).show()
        }
    }

    /**
     * Binds each face's small image to a cell and attaches the shared touch listener.
     */
    inner class FaceAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return faces.size
        }

        override fun getItem(index: Int): Any {
            return faces[index]
        }

        override fun getItemId(index: Int): Long {
            return index.toLong()
        }

        override fun getView(position: Int, view: View?, group: ViewGroup): View {
            var convertView: View? = view
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.face_item, null)
            }

            val textFace = convertView!!.findViewById(R.id.face_image) as ImageView
            textFace.setImageResource(faces[position].resSmall)
            textFace.setOnTouchListener(touchListener)

            // Set on every bind, so a recycled cell reports its new position to the shared touch
            // listener.
            textFace.setTag(R.id.tag_position, position)

            // Lets the autolayout library adjust the cell's sizes to the screen.
            com.zhy.autolayout.utils.AutoUtils.auto(convertView)

            return convertView
        }
    }

    /**
     * Repeats while a face is held: it reposts every SEND_FACE_SPAN ms until the listener removes
     * it, and counts a tick only when 100 ms have passed since the last one.
     */
    internal inner class SendFaceRunnable : Runnable {
        var view: View? = null
        var position: Int = 0

        override fun run() {
            val currentChatUserId = ChatStateManager.getCurrentFriend()
            // Without a current chat partner it returns without reposting, which ends the loop for
            // this press.
            if (TextUtils.isEmpty(currentChatUserId) || context == null) {
                return
            }

            val now = System.currentTimeMillis()
            if (now - lastSendTime >= 100) {
                // 连续发送计数器+1，传递参数
                sendFaceCount++

                // 播放发送表情动画
                notifySendFaceAnim(position, view!!)

                // 本地振动提示
                VibrationUtil.vibrateShort(this@FaceView.context)

                // 本地音效
                InstanceManager.soundPlayer.playSound(R.raw.send_ticker)

                isSending = true
                lastSendTime = now
            }
            view!!.postDelayed(this, SEND_FACE_SPAN.toLong())
        }
    }

    /**
     * Hands the face's large drawable, the view's screen position and the current count to
     * onPlaySendFaceAnimListener; it returns early without a current partner or when
     * checkCurrentUserFriend is true.
     */
    private fun notifySendFaceAnim(position: Int, view: View) {
        if (TextUtils.isEmpty(ChatStateManager.getCurrentFriend()) || context == null) {
            return
        }

        // check current user is friend or not
        val isFriend = FriendManager.checkCurrentUserFriend(this@FaceView.context)
        if (isFriend) {
            return
        }

        val currentChatUserId = ChatStateManager.getCurrentFriend()
        if (TextUtils.isEmpty(currentChatUserId)) {
            return
        }
        // 获得当前Face的图片
        val faceDrawable = FaceManager.getFaceDrawable(context, faces[position].resBig)
        // 起止位置相同
        onPlaySendFaceAnimListener?.invoke(currentChatUserId!!, faceDrawable!!, getScreenPosition(view), getScreenPosition(view), sendFaceCount)
    }

    /**
     * Sends one face message through IMSDKManager, then vibrates and plays the face's own sound; a
     * negative face index stops it before anything is sent.
     */
    private fun sendFace(position: Int) {
        val currentChatUserId = ChatStateManager.getCurrentFriend()
        if (TextUtils.isEmpty(currentChatUserId) || context == null) {
            return
        }

        // check current user is friend or not
        val isFriend = FriendManager.checkCurrentUserFriend(this@FaceView.context)
        if (isFriend) {
            return
        }

        val faceIndex = faces[position].index
        if (faceIndex < 0) { // check validity
            DaltaviaLog.error(TAG, "find invalid face index = "
                    + faceIndex + " by position " + position)
            return
        }

        // 保证sendFaceCount最小为1
        if (sendFaceCount == 0) {
            sendFaceCount = 1
        }
        DaltaviaLog.verbose(TAG, "sendFaceCount = $sendFaceCount")

        val conversation = this.conversation!!

        // The payload is the count as decimal text bytes, e.g. count 12 becomes the two bytes of
        // "12".
        val sendFaceCountStr = java.lang.String.valueOf(sendFaceCount)
        val timestamp = sendFaceCountStr.toByteArray()
        IMSDKManager.sendFace(conversation, faceIndex, timestamp)

        // 本地振动提示
        VibrationUtil.vibrateShort(this@FaceView.context)

        // 本地音效
        val audioResId = faces[position].resAudio
        // Sound plays only for a positive resource id; otherwise an error is logged, after the
        // message has already been sent.
        if (audioResId > 0) {
            InstanceManager.soundPlayer.playSound(audioResId)
        } else {
            DaltaviaLog.error(TAG, "find invalid audioRes = "
                    + audioResId + " by index " + faceIndex)
        }
    }

    companion object {
        private val TAG = FaceView::class.java!!.getSimpleName()
        /**
         * Delay in ms between runs of SendFaceRunnable; the 100 ms counting gap is checked
         * separately in run().
         */
        private val SEND_FACE_SPAN = 50

        /**
         * Shared by all instances; statusBarHeight falls back to it.
         */
        private var cachedStatusBarHeight = -1

        /**
         * Clears the preference that ACTION_UP checks before recording release times, so the hint
         * is no longer considered.
         */
        fun disableLongPressNotify() {
            PrefUtils.putBoolean("is_should_show_long_press_notify", false)
        }
    }
}
