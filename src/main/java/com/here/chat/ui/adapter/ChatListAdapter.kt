/*
 * Binds chat messages into a multi-type list in which incoming, outgoing and system rows each use
 * their own layout. The addData overloads here and addMessage insert through the base adapter,
 * then recompute which rows show a time header and which outgoing message carries the read mark.
 * convert fills each row with text or a sized image, its send status, the read mark, the avatar
 * and the time. Tapping a status icon removes the message from the message store, the list and the
 * photo table, then calls deleteListener.
 */
package com.here.chat.ui.adapter

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.support.annotation.IntRange
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.greendao.gen.PhotoEntityDao
import com.here.chat.R
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.ChatAdapterItem
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.MessageUtils
import com.here.chat.logic.manager.PhotoManager
import com.here.chat.logic.manager.SensitiveMessageRecorder
import com.here.chat.ui.ImageBrowseActivity
import com.here.chat.util.ImageLoader
import com.here.chat.util.TimeFormatter
import com.here.chat.view.AutoBaseMultiItemQuickAdapter
import com.here.chat.view.MsgStatusView
import com.here.chat.view.ProcessImageView
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.ext.message.TIMMessageExt
import com.zhy.autolayout.utils.AutoUtils
import java.io.File
import java.util.HashMap

class ChatListAdapter(data: MutableList<ChatAdapterItem>) :
        AutoBaseMultiItemQuickAdapter<ChatAdapterItem, BaseViewHolder>(data) {

    /**
     * Holds whether each item shows its date header. updateDateVisibility fills it and convert
     * reads it; an item with no entry shows no header.
     */
    private val dateVisibility = HashMap<ChatAdapterItem, Boolean>()

    /**
     * The one outgoing item currently marked selected as the newest message the peer has read.
     * checkLastReadMessage unmarks it and then picks it again.
     */
    var lastReadItem: ChatAdapterItem? = null
    var conversationId: String? = ""
    /**
     * Called by statusClickListener after a message is removed and its status reads HasDeleted.
     * While this is null, a status click does nothing.
     */
    var deleteListener: ((timMessage: TIMMessage) -> Unit)? = null

    /**
     * Avatar URL that convert loads for every message that is not the user's own.
     */
    var peerIconUrl: String? = null

    /**
     * Ties each itemType to a layout: TYPE_OTHER to the left row, TYPE_SELF to the right row and
     * TYPE_FRIEND to the system notice row.
     */
    init {
        addItemType(ChatAdapterItem.TYPE_OTHER, R.layout.chat_item_left)
        addItemType(ChatAdapterItem.TYPE_SELF, R.layout.chat_item_right)
        addItemType(ChatAdapterItem.TYPE_FRIEND, R.layout.chat_item_system)
    }


    /**
     * After the insert, both refresh passes walk the whole list, so each insert costs time in
     * proportion to the list size.
     */
    override fun addData(position: Int, data: ChatAdapterItem) {
        super.addData(position, data)
        updateDateVisibility()
        checkLastReadMessage()
    }

    /**
     * Sends appends through addMessage so they get the same date and read-mark refresh as inserts.
     */
    override fun addData(data: ChatAdapterItem) {
        addMessage(data)
    }


    override fun convert(holder: BaseViewHolder, item: ChatAdapterItem) {

        when (item.itemType) {
            ChatAdapterItem.TYPE_FRIEND -> {
                (holder.itemView.findViewById(R.id.chat_content_system_notify) as TextView)
                        .text = MessageUtils.getDisplayText(item.timMessage)
                // The message timestamp is scaled by 1000 before formatting, so 1700 becomes
                // 1700000.
                val time = item.timMessage?.timestamp()!! * 1000
                val formatTime = TimeFormatter.formatChatTime(mContext, time)
                (holder.itemView.findViewById(R.id.date) as TextView).text = formatTime
                holder.setVisible(R.id.date_layout, dateVisibility[item] ?: false)
            }
            else -> {
                if (MessageUtils.getMessageType(item.timMessage) == TIMElemType.Image) {
                    holder.setVisible(R.id.text, false)
                    val sdv = holder.getView<SimpleDraweeView>(R.id.image)
                    holder.setVisible(R.id.image, true)
                    // The corner radius is scaled from 40 design units of screen height and shared
                    // by both image branches.
                    val radiusPixel = AutoUtils.getPercentHeightSize(40)
                    if (item.itemType == ChatAdapterItem.TYPE_OTHER) {
                        (sdv.parent as View).tag = item.timMessage.msgUniqueId
                        val initWith: Int
                        val initHeight: Int
                        val image = MessageUtils.getImage(item.timMessage)
                        if (image != null) {
                            // A zero dimension falls back to defaultImageSize, which keeps the
                            // divisor in the requested height below above zero.
                            initWith = if (image.width.toInt() == 0) defaultImageSize else image.width.toInt()
                            initHeight = if (image.height.toInt() == 0) defaultImageSize else image.height.toInt()
                            resizeImageView(sdv, initWith, initHeight)
                            // 图片加载成功后才允许点击查看大图
                            val listener = object : BaseControllerListener<Any>() {
                                // Only a finished load makes the image open the browser. A failed
                                // load at onFailure clears any click handler left on the reused
                                // view.
                                override fun onFinalImageSet(id: String?, imageInfo: Any?, anim: Animatable?) {
                                    DaltaviaLog.debug(logTag, "BaseControllerListener onFinalImageSet " + id)
                                    bindImageClick(sdv.parent as ViewGroup, item, true)
                                }

                                override fun onFailure(id: String?, throwable: Throwable?) {
                                    DaltaviaLog.debug(logTag, "BaseControllerListener onFailure " + id)
                                    bindImageClick(sdv.parent as ViewGroup, item, false)
                                }
                            }
                            val finialImageWidth = 230
                            // The image is requested 230 wide with its height kept in proportion.
                            // A 400x300 image asks for 230*300/400 = 172 with integer division.
                            ImageLoader.loadRoundedImage(sdv, MessageUtils.getImageUrl(item.timMessage), 0f, radiusPixel.toFloat(),
                                    radiusPixel.toFloat(), radiusPixel.toFloat(), finialImageWidth,
                                    finialImageWidth * initHeight / initWith, listener)
                        } else {
                            DaltaviaLog.debug(logTag, "ITEM_TYPE_LEFT smallTIMImage is null")
                        }
                    } else { // self
                        // The right-hand layout's image view is a ProcessImageView. Progress is
                        // set to 100 on SendSucc and 0 on SendFail, and is left unchanged in any
                        // other status.
                        val psi = sdv as ProcessImageView
                        psi.tag = item.timMessage.msgUniqueId
                        if (item.timMessage.status() == TIMMessageStatus.SendSucc)
                            psi.setProgress(100)
                        else if (item.timMessage.status() == TIMMessageStatus.SendFail)
                            psi.setProgress(0)
                        var url: String
                        val resize: IntArray
                        val ele = item.timMessage.getElement(0)
                        // The first element is cast to TIMImageElem, and its local path is tried
                        // first.
                        val path = (ele as TIMImageElem).path
                        // A local file that still exists has its bounds decoded and loads as a
                        // file URL. Otherwise the remote image is used, and if there is none a
                        // drawable resource loads with a 1:1 ratio.
                        if (File(path).exists()) {
                            resize = resizeImageView(psi, path = path)
                            url = "file://$path"
                        } else {
                            val timImage = MessageUtils.getImage(item.timMessage)
                            if (timImage == null) {
                                url = "res://" + mContext.packageName + "/" + R.drawable.up_count_backgroud_green
                                resize = intArrayOf(1, 1)
                            } else {
                                url = MessageUtils.getImageUrl(item.timMessage)
                                resizeImageView(psi, timImage.width.toInt(), timImage.height.toInt())
                                // This branch stores the raw image size, while the local-file
                                // branch stores the laid-out size. Only their ratio is used below.
                                resize = intArrayOf(timImage.width.toInt(), timImage.height.toInt())
                            }
                        }
                        DaltaviaLog.debug(logTag, "display image on right, paht = $url")
                        // Either side at zero resets the ratio to 1:1, which keeps the divisor in
                        // the requested height above zero.
                        if (resize[0] == 0 || resize[1] == 0) {
                            resize[0] = 1
                            resize[1] = 1
                        }
                        val finialImageWidth = 230
                        ImageLoader.loadRoundedImage(psi, url, radiusPixel.toFloat(), 0f, radiusPixel.toFloat(), radiusPixel.toFloat(),
                                finialImageWidth, finialImageWidth * resize[1] / resize[0], null)

                        // The tag set on psi itself matches here, so the click handler is bound on
                        // every outgoing image.
                        bindImageClick(sdv, item, true)
                    }
                } else {
                    holder.setVisible(R.id.text, true)
                    holder.setVisible(R.id.image, false)
                    val richText = MessageUtils.getDisplayText(item.timMessage)
                    holder.setText(R.id.text, richText)
                }

                holder.setVisible(R.id.date_layout, dateVisibility[item] ?: false)

                val msgStatus = holder.getView<MsgStatusView>(R.id.icon_send_status)
                // A SendFail message whose id is recorded as sensitive is shown as sent. Only the
                // status used for display changes, and the raw status still drives the checks
                // below.
                val status = item.timMessage.status()
                var displayStatus = status
                if (status == TIMMessageStatus.SendFail) {
                    if (SensitiveMessageRecorder.isSensitive(item.timMessage.msgUniqueId)) {
                        displayStatus = TIMMessageStatus.SendSucc
                    }
                }
                msgStatus.updateStatus(displayStatus)
                // The delete listener is attached only to messages that did not send successfully,
                // together with the item.
                if (item.timMessage.status() != TIMMessageStatus.SendSucc) {
                    // The item is stored in the view's tag so that the one shared
                    // statusClickListener can find the message it belongs to.
                    msgStatus.setTag(R.id.tag_item, item)
                    msgStatus.setOnClickListener(statusClickListener)
                }
                // On outgoing rows the read icon is hidden by default. It takes the status icon's
                // place only on the sent item that checkLastReadMessage marked selected.
                if (item.itemType == ChatAdapterItem.TYPE_SELF) {
                    holder.getView<View>(R.id.icon_msg_read).visibility = View.GONE
                    if (item.timMessage?.status() == TIMMessageStatus.SendSucc && item.selected == true) {
                        msgStatus.visibility = View.GONE
                        holder.getView<View>(R.id.icon_msg_read).visibility = View.VISIBLE
                    }
                }

                // Set the profile photos
                if (item.timMessage.isSelf) {
                    val url = LoginManager.getIconUrl()
                    ImageLoader.loadCircleImageResized(holder.getView<SimpleDraweeView>(R.id.icon) as SimpleDraweeView, url, 100, 100)
                } else {
                    ImageLoader.loadCircleImageResized(holder.getView<SimpleDraweeView>(R.id.icon) as SimpleDraweeView, peerIconUrl, 100, 100)
                }
                // The adapter position is recorded on the item; checkLastReadMessage logs it.
                item.position = holder.adapterPosition
                holder.setText(xyz.nordador.R.id.date, TimeFormatter.formatChatTime(mContext, item.timMessage.timestamp() * 1000))
            }

        }
    }


    /**
     * 更新每个消息 位置标志（消息下面标志的时间）
     */
    private fun updateDateVisibility() {
        // The first item always shows its time. A later item shows it only when more than 180
        // seconds passed since the item before: 100 then 250 hides it, 100 then 300 shows it.
        for (i in 0 until mData.size) {
            if (i != 0 && ((mData[i] as ChatAdapterItem).timMessage!!.timestamp() - getItem(i - 1)!!.timMessage!!.timestamp()) <= 3 * 60L) { //3分钟显示一个时间
                dateVisibility[mData[i] as ChatAdapterItem] = false
            } else {
                dateVisibility[mData[i] as ChatAdapterItem] = true
            }
        }
    }

    // 点击发送状态：删除未发送成功的消息
    private val statusClickListener = View.OnClickListener { v ->
        if (FriendManager.checkCurrentUserFriend(mContext)) {
            return@OnClickListener
        }

        if (deleteListener != null) {
            var item: ChatAdapterItem? = null
            val viewTag = v.getTag(R.id.tag_item) ?: return@OnClickListener
            if (viewTag is ChatAdapterItem) {
                item = viewTag
                // The message is first removed from the message store. Only when that succeeds is
                // the row dropped and every PhotoEntity with the same message id deleted.
                val delete = TIMMessageExt(item.timMessage).remove()
                val position = mData.indexOf(item)
                if (delete) {
                    // indexOf gives -1 for an item already gone from the list, and then no row is
                    // removed.
                    if (position >= 0) this.remove(position)
                    val timMessageId = item.timMessage?.msgUniqueId
                    val photoEntities = PhotoManager.getPhotoEntityDao().queryBuilder().where(PhotoEntityDao.Properties.timMessageId.eq(timMessageId)).build().list()
                    if (photoEntities != null && photoEntities.size > 0) {
                        DaltaviaLog.verbose(PhotoManager.TAG, "deleteEntityByTimMessageId -> size  =" + photoEntities.size)
                        for (photoEntity in photoEntities) {
                            PhotoManager.getPhotoEntityDao().delete(photoEntity)
                        }
                    }
                }
                // The status is read again after removal, and deleteListener runs only when it
                // reports HasDeleted.
                if (item.timMessage.status() == TIMMessageStatus.HasDeleted) {
                    deleteListener?.invoke(item.timMessage)
                }


            }
        }
    }

    /**
     * 向列表末尾添加一条消息
     */
    fun addMessage(data: ChatAdapterItem) {
        // Appends at the end through the base adapter, then runs the same two refreshes as the
        // positional inserts.
        super.addData(data)
        updateDateVisibility()
        checkLastReadMessage()
    }


    private fun bindImageClick(view: View, item: ChatAdapterItem, clickable: Boolean) {
        // On a tag mismatch the view now shows another message, so the call only logs and leaves
        // the click handler as it is.
        if (view.tag == item.timMessage.msgUniqueId) {
            if (clickable) {
                view.setOnClickListener {
                    val intent = Intent(mContext, ImageBrowseActivity::class.java)
                    // Passes the conversation peer and the message id to the image browser.
                    intent.putExtra(ImageBrowseActivity.CONVERSATION_ID_KEY, item.timMessage.conversation.peer)
                    intent.putExtra(ImageBrowseActivity.MESSAGE_ID_KEY, item.timMessage.msgUniqueId)
                    mContext.startActivity(intent)
                }
            } else {
                view.setOnClickListener(null)
            }
        } else {
            DaltaviaLog.debug(logTag, "setImageClick image tag not equality , image tag = " + view.tag + " , item id = " + item.timMessage.msgUniqueId)
        }
    }

    /**
     * 设置图片View大小，以小图比例为依据
     *
     * @param view 需要调整大小的图片View
     * @param w    目标宽
     * @param h    目标高
     */
    private fun resizeImageView(view: SimpleDraweeView, w: Int = defaultImageSize, h: Int = defaultImageSize, path: String = ""): IntArray {
        // Returns the laid-out width and height. When path is not empty, the bounds decoded from
        // the file replace w and h.
        var width = w
        var height = h
        val lp = view.layoutParams
        if (width == 0 || height == 0) {
            width = defaultImageSize
            height = defaultImageSize
        }

        if (!TextUtils.isEmpty(path)) {
            val opts = BitmapFactory.Options()
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, opts)
            width = opts.outWidth
            height = opts.outHeight
        }

        //如果是横图
        if (width.toFloat() / height >= 1.5f) {
            lp.width = defaultImageSize
            lp.height = ((defaultImageSize * height).toFloat() / width).toInt()
        } else if (width.toFloat() / height < 1.5f) { //如果是竖图
            lp.width = portraitImageWidth
            lp.height = ((portraitImageWidth * height).toFloat() / width).toInt()
        }
        view.layoutParams = lp
        DaltaviaLog.verbose(logTag, "layoutParams = " + lp.width + "x" + lp.height)
        return intArrayOf(lp.width, lp.height)
    }

    //缩放图片比例(列表区域)
    private val defaultImageSize = AutoUtils.getPercentWidthSize(330)
    private val portraitImageWidth = AutoUtils.getPercentWidthSize(230)

    companion object {

        private var logTag = "ChatListAdapter"
        var timeFormat = "hh:mm"
    }



    /**
     * A batch insert at a position runs both refreshes once for the whole collection.
     */
    override fun addData(@IntRange(from = 0) position: Int, newData: MutableCollection<out ChatAdapterItem>) {
        super.addData(position, newData)
        updateDateVisibility()
        checkLastReadMessage()
    }

    /**
     * First unmarks the previous read item and refreshes its row, then scans from the end for the
     * newest TYPE_SELF message the peer has read. That one is marked and refreshed, so at most one
     * item stays selected. Row positions add headerLayoutCount to the data index.
     */
    private fun checkLastReadMessage() {
        DaltaviaLog.debug(logTag, "checkLastMsgOfReaded  thread = " + Thread.currentThread())
        if (lastReadItem != null && mData.contains(lastReadItem)) {
            lastReadItem?.selected = false
            notifyItemChanged(mData.indexOf(lastReadItem!!) + headerLayoutCount)

            lastReadItem = null
        }

        var i = data.size - 1
        while (i >= 0) {
            if (data[i].itemType == ChatAdapterItem.TYPE_SELF && TIMMessageExt(data[i].timMessage).isPeerReaded()) {
                lastReadItem = data[i]
                lastReadItem!!.selected = true
                notifyItemChanged(i + headerLayoutCount)
                DaltaviaLog.debug(logTag, "checkLastMsgOfReaded  position= " + lastReadItem?.position)
                break
            }
            i--
        }
    }
}
