/*
 * Lets the user pick a photo folder and returns it to the caller as the activity result.
 * initContent fills data once from PhotoManager, adding an "all pictures" entry and a "recent"
 * entry ahead of the albums. It then binds an adapter that reads the same list, so a row's
 * position is also its index in data. Tapping a row returns that ImageFolder under
 * PhotoGridActivity.folderExtraKey with PhotoGridActivity.resultOk. The close button finishes with
 * no folder extra.
 */
package com.here.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import com.here.chat.R
import com.here.chat.logic.manager.PhotoManager
import com.daltavia.utils.DaltaviaLog
import kotlinx.android.synthetic.main.activity_albums.*
import java.io.Serializable

class AlbumsActivity : BaseActivity() {
    /**
     * Assigned in initContent before the adapter is set, and getView inflates rows with it, so
     * rows can only be built after that assignment.
     */
    private var context: Context? = null
    private val tag = "AlbumsActivity"
    /**
     * Row order equals list order: index 0 is all pictures, 1 is recent, and albums start at 2.
     */
    private var data = ArrayList<PhotoManager.ImageFolder>()

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_albums)
        setTransparentStatusBar()
        // The folder list is built once per creation: "all" goes at index 0 and "recent" at index
        // 1, ahead of the folders from getAlbums.
        data.addAll(
                with(PhotoManager) {
                    getAlbums(this@AlbumsActivity).apply {
                        // Inside apply, this is the album list, so getAllPictures is given only
                        // the albums, before recent is inserted.
                        add(0, getAllPictures(this@AlbumsActivity, this))
                        // Inserting at 1 after 0 pushes the albums down: with 3 albums from
                        // getAlbums the list ends up with 5 entries.
                        add(1, getNewPictures(this@AlbumsActivity))
                    }
                }
        )
        context = this@AlbumsActivity
        list_view.adapter = AlbumsAdaptor()
        com.zhy.autolayout.utils.AutoUtils.auto(list_view)
        list_view.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                DaltaviaLog.verbose(tag, "onItemClickListener")
                val intent = Intent()
                // The cast throws at runtime if ImageFolder is not Serializable, because putExtra
                // needs a Serializable here.
                intent.putExtra(PhotoGridActivity.folderExtraKey, data[position] as Serializable)
                setResult(PhotoGridActivity.resultOk, intent)
                finish()
            }
        }
        btn_close.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                setResult(PhotoGridActivity.columnCount)
                finish()
            }
        })
    }

    inner class AlbumsAdaptor : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view: View? = convertView
            val holder: ViewHolder
            // A new row is inflated only when there is no recycled view. Its holder is stored in
            // the view tag, so reused rows skip findViewById.
            if (null == view) {
                holder = ViewHolder()
                view = LayoutInflater.from(context).inflate(R.layout.albms_item, null)
                holder.name = view.findViewById(R.id.album_name) as TextView
                holder.count = view.findViewById(R.id.album_count) as TextView
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }
            holder.name.text = data[position].name
            // The count is shown in parentheses, so a folder with 12 pictures reads "(12)".
            holder.count.text = "(" + data[position].count + ")"

            return view!!
        }

        override fun getItem(position: Int): Any {
            return data[position]
        }

        override fun getItemId(position: Int): Long {
            // The row id is just the position, since ImageFolder supplies no id of its own.
            return position.toLong()
        }

        override fun getCount(): Int {
            return data.size
        }

        /**
         * The lateinit fields are set only in getView's new-view branch. Recycled views get their
         * filled holder back from the view tag.
         */
        internal inner class ViewHolder {
            lateinit var name: TextView
            lateinit var count: TextView
        }
    }
}
