/*
 * Binds a mixed list of camera-preview and picture entries into cells of a staggered grid. The
 * camera entry spans the full width and starts a live preview on its texture view once
 * CameraManager reports the camera open. Each picture entry gets a fixed-size cell and a 120×120
 * thumbnail, and the first picture also shows an album icon. The four click listeners are public
 * fields that the host assigns; convert reads them only while binding, so rows bound before a
 * listener is set keep the old value until they are bound again.
 */
package com.here.chat.ui.adapter

import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.logic.manager.ChatItemTypes
import com.here.chat.ui.view.CameraManager
import com.here.chat.ui.view.CameraTextureView
import com.here.chat.util.ImageLoader
import com.here.chat.view.AutoBaseMultiItemQuickAdapter
import com.daltavia.utils.DaltaviaLog
import com.zhy.autolayout.utils.AutoUtils

class ChatPhotoAdapter(data: List<ChatItemTypes>) : AutoBaseMultiItemQuickAdapter<ChatItemTypes, BaseViewHolder>(data) {
    var photoClickListener: View.OnClickListener? = null
    var albumClickListener: View.OnClickListener? = null
    var cameraClickListener: View.OnClickListener? = null
    var cameraSwitchClickListener: View.OnClickListener? = null

    init {
        addItemType(ChatItemTypes.pictureType(), R.layout.item_chat_picture_view)
        addItemType(ChatItemTypes.cameraType(), R.layout.item_chat_camara_view)
    }

    override fun convert(holder: BaseViewHolder, item: ChatItemTypes) {
        DaltaviaLog.debug("ChatPhotoAdapter", item.path)
        // A null type takes the picture branch below.
        if (item.type != null && item.type == ChatItemTypes.cameraType()) {

            // Full span lets the camera cell cross every column of the grid; its size is scaled
            // through AutoUtils.
            val leParams = StaggeredGridLayoutManager.LayoutParams(AutoUtils.getPercentWidthSize(387), AutoUtils.getPercentHeightSize(516))
            leParams.isFullSpan = true
            holder.itemView.layoutParams = leParams

            val view = holder.getView<CameraTextureView>(xyz.nordador.R.id.camera_textureview)
            val ll = view.layoutParams
            ll.width = AutoUtils.getPercentWidthSize(387)
            ll.height = AutoUtils.getPercentHeightSize(516)
            view.layoutParams = ll

            // A new open listener is set on every bind, so preview starts on this view's own
            // surface texture when the camera opens.
            holder.getView<CameraTextureView>(xyz.nordador.R.id.camera_textureview).setOpenListener(object : CameraManager.CameraOpenListener {
                public override fun  onOpened() {
                    DaltaviaLog.debug("ChatPhotoAdapter", "预览成功")
                    val texture = view.surfaceTexture
                    CameraManager.getInstance().startPreview(texture)
                }
            })

            holder.getView<CameraTextureView>(xyz.nordador.R.id.camera_textureview).setOnClickListener(cameraClickListener)

            holder.getView<ImageView>(R.id.btn_camera).setOnClickListener(cameraSwitchClickListener)

        } else {
            // The album icon sits on the first picture, which follows the camera item when one is present
            if ((data!!.get(0).type == null || data!!.get(0).type != ChatItemTypes.cameraType()) && holder.adapterPosition == 0 ||data!!.get(0).type == ChatItemTypes.cameraType() && holder.adapterPosition == 1) {
                holder.setVisible(R.id.icon_chat_album, true)
                holder.getView<ImageView>(R.id.icon_chat_album).setOnClickListener(albumClickListener)

            } else {
                // Hidden explicitly because a recycled holder may still show the icon from an
                // earlier binding.
                holder.setVisible(R.id.icon_chat_album, false)
            }

            val params = StaggeredGridLayoutManager.LayoutParams(AutoUtils.getPercentWidthSize(256), AutoUtils.getPercentHeightSize(256))

            // Odd adapter positions also get a bottom margin; for position 1 the margins are left
            // 5 and bottom 4, scaled by AutoUtils.
            if (holder.adapterPosition % 2 != 0) {
                params.setMargins(AutoUtils.getPercentWidthSize(5), 0, 0, AutoUtils.getPercentWidthSize(4))
                holder.itemView.layoutParams = params
            } else {
                params.setMargins(AutoUtils.getPercentWidthSize(5), 0, 0, 0)
                holder.itemView.layoutParams = params

            }
            val view = holder.getView<SimpleDraweeView>(R.id.picture)
            ImageLoader.loadImageResized(view, item.path, 120, 120)
            // The tag holds the adapter position, not the picture index, so with a camera entry
            // first the first picture's tag is 1; photoClickListener has to read it from the tag.
            view.tag = holder.position
            view.setOnClickListener(photoClickListener)

        }
    }

}
