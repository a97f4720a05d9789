package com.here.chat.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.logic.manager.ChatItemTypes
import com.here.chat.util.ImageLoader

/**
 * The thumbnail strip under the photo browser: the selected photo has a border, and a tap hands
 * its position to the listener.
 */
class ImageBrowsePhotoAdapter(private val images: ArrayList<ChatItemTypes>, private val onClick: (Int) -> Unit)
    : RecyclerView.Adapter<ImageBrowsePhotoAdapter.Holder>() {
    var selectedPosition = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_image_preview_small, parent, false))

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val url = images[position].url ?: ""
        ImageLoader.loadImage(holder.itemView.findViewById<SimpleDraweeView>(R.id.picture),
                if (url.startsWith("/")) "file://$url" else url)
        holder.itemView.findViewById<View>(R.id.shape_border_checked).visibility =
                if (position == selectedPosition) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onClick(holder.adapterPosition) }
    }
}
