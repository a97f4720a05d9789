/*
 * Shows a privacy-settings list in which contacts sit under three expandable headers (hiding,
 * accurate and fuzzy), each with a "set all" toggle, and reports every change in the number of
 * selected contacts to a listener. It also moves each contact out of the hiding group once its
 * expiry time passes, into the accurate or fuzzy group chosen by its privacy mode. scheduleExpiry
 * does this work: it scans the adapter data, records the three header objects that later moves and
 * selection updates depend on, moves contacts that have already expired, and arms one RxJava timer
 * for the earliest remaining expiry. When the timer fires, TimeoutConsumer moves that contact and
 * calls scheduleExpiry again, so the timers form a chain. setNewData, expand and expandAll also
 * start a new scan, because each of them changes which rows are present in the data.
 */
package com.here.chat.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.text.CipherKeys
import com.here.chat.util.ImageLoader
import com.here.chat.view.TimerTextView
import com.daltavia.utils.DaltaviaLog
import java.util.concurrent.TimeUnit

class PrivacySettingAdapter(data: MutableList<MultiItemEntity>?, private val context: Context) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {
    /**
     * Holds the only pending expiry timer, so no more than one hiding contact is waiting to be
     * moved at any time; scheduleExpiry disposes the old timer before it arms a new one.
     */
    private var hidingDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Set while a scan moves contacts, so that notifyDataSetChanged runs once after the scan and
     * not once per move; it is cleared right after that call.
     */
    private var hasRemovedExpired = false

    // count selected item
    private var selectedCount = 0
    /**
     * Receives the running total after each single change, so a set-all that changes three rows
     * sends three calls.
     */
    var selectedCountListener: ((Int) -> Unit)? = null

    // title item of each privacy mode
    var hidingTitle: ModeGroupItem? = null
    /**
     * All three headers are assigned by the scan in scheduleExpiry, not by the constructor;
     * updateTitleChecked and moveExpiredItem use them with !!, so a scan must run before any row
     * is clicked or moved.
     */
    var accurateTitle: ModeGroupItem? = null
    var fuzzyTitle: ModeGroupItem? = null

    /**
     * Each entity's item type picks one of these layouts; convert casts type 0 to ModeGroupItem
     * and type 1 to ModeSubItem.
     */
    init {
        addItemType(0, R.layout.item_privacy_title)
        addItemType(1, R.layout.item_privacy_setting)
        addItemType(2, R.layout.item_privacy_interval)
        addItemType(3, R.layout.item_privacy_title_timer_hide)
        selectedCount = 0
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (helper.itemViewType) {
            0 -> {
                // title
                val groupItem = item as ModeGroupItem
                val type = groupItem.type
                when (type) {
                    ModeGroupItem.hidingType -> bindTitle(helper, R.string.privacy_setting_invisibility, R.drawable.ic_privacy_setting_hiding)
                    ModeGroupItem.accurateType -> bindTitle(helper, R.string.privacy_setting_precise, R.drawable.ic_privacy_setting_accurate)
                    ModeGroupItem.fuzzyType -> bindTitle(helper, R.string.privacy_setting_misty, R.drawable.ic_privacy_setting_fuzzy)
                }
                // show the set-all button only if the group is expanded and has items
                if (groupItem.subItems.isNotEmpty() && groupItem.isExpanded) {
                    helper.setVisible(R.id.item_title_set_all, true)
                } else {
                    // Binding also changes the model here: a collapsed or empty group loses its
                    // all-selected state, so a later set-all click selects rather than clears.
                    groupItem.isAllSelected = false
                    helper.setVisible(R.id.item_title_set_all, false)
                }
                if (groupItem.subItems.isEmpty()) {
                    helper.setVisible(R.id.item_title_friend_count, false)
                } else {
                    helper.setVisible(R.id.item_title_friend_count, true)
                    helper.setText(R.id.item_title_friend_count, context.resources.getString(R.string.privacy_setting_item_friend_count, groupItem.subItems.size))
                }
                if (groupItem.isAllSelected && groupItem.subItems.isNotEmpty()) {
                    helper.setTextColor(R.id.item_title_set_all, context.resources.getColor(R.color.privacy_time_set_text_pressed))
                    helper.setText(R.id.item_title_set_all, context.getString(R.string.privacy_cancel_set_all))
                } else {
                    groupItem.isAllSelected = false
                    // An empty group's set-all text gets a separate colour, and the branch below
                    // also forces isAllSelected to false for it.
                    val i = if (groupItem.subItems.isEmpty()) R.color.privacy_time_set_text_normal_empty else R.color.privacy_time_set_text_normal
                    helper.setTextColor(R.id.item_title_set_all, context.resources.getColor(i))
                    helper.setText(R.id.item_title_set_all, context.getString(R.string.privacy_set_all))
                }
                // The tag carries the header object, because toggleTitleSelection reads the group
                // from the clicked view and not from an adapter position.
                helper.getView<View>(R.id.item_title_set_all).setOnClickListener(titleClickListener)
                helper.getView<View>(R.id.item_title_set_all).tag = item
            }
            1 -> {
                // content
                val subItem = item as ModeSubItem
                val timerTv = helper.getView<TimerTextView>(R.id.hiding_timer_tv)
                // Rows are recycled, so any countdown left over from a previous contact is stopped
                // before this row is bound.
                timerTv.reset()
                subItem.contact.privacy.disable?.let {
                    timerTv.visibility = View.VISIBLE
                    // An expireAt of 0 leaves the timer view visible but empty and with no
                    // countdown; scheduleExpiry skips these contacts in the same way, so they are
                    // never moved automatically.
                    if (it.expireAt == 0L) {
                        timerTv.text = ""
                    } else {
                        timerTv.text = CipherKeys.formatDuration(it.expireAt - System.currentTimeMillis())
                        timerTv.expireTime = it.expireAt
                        timerTv.start()
                    }
                } ?: let {
                    timerTv.visibility = View.GONE
                }


                ImageLoader.loadCircleImageResized(
                        helper.getView<SimpleDraweeView>(R.id.item_ic_sdv),
                        subItem.contact.headImgUrl,
                        context.resources.getDimension(R.dimen.privacy_item_icon_size).toInt(),
                        context.resources.getDimension(R.dimen.privacy_item_icon_size).toInt())
                helper.setText(R.id.item_name_tv, subItem.contact.displayName)
                helper.setImageResource(R.id.item_select_iv, if (subItem.isSelected) R.drawable.ic_privacy_status_selected else R.drawable.ic_privacy_status_no_select)
                // The tag carries the ModeSubItem, so the shared click listener knows which
                // contact to toggle.
                helper.itemView.setOnClickListener(itemClickListener)
                helper.itemView.tag = item
            }
        }
    }

    override fun expandAll() {
        super.expandAll()
        // Expanding puts sub-items into data; moveExpiredItem only moves rows found in mData, so a
        // contact that expired while its group was collapsed is moved only after this new scan.
        scheduleExpiry(data)
    }

    override fun expand(pos: Int): Int {
        val p = super.expand(pos)
        scheduleExpiry(data)
        return p
    }

    /**
     * Dropping the timer cancels the pending move; a second call does nothing more, because the
     * field is already null.
     */
    fun cancelHidingTimer() {
        hidingDisposable?.dispose()
        hidingDisposable = null
    }

    private fun updateTitleChecked(title: ModeGroupItem?, item: ModeSubItem) {
        // update the title's all-selected state if it contains the item
        title!!.let {
            // The group's list is copied before it is searched.
            val copyList = ArrayList(it.subItems)
            if (copyList.contains(item)) {
                // The list holds the clicked item, so it is never empty here; checked becomes true
                // only when every contact in the group is selected.
                val checked = copyList.all { it1 -> it1.isSelected }
                if (it.isAllSelected != checked) {
                    it.isAllSelected = checked
                    // Only the header row is redrawn, and only when its state has actually
                    // changed.
                    notifyItemChanged(mData.indexOf(it))
                }

            }
        }
    }

    private fun refreshTitleStates(item: ModeSubItem) {
        updateTitleChecked(accurateTitle, item)
        updateTitleChecked(fuzzyTitle, item)
        updateTitleChecked(hidingTitle, item)
    }


    /**
     * Runs once over the whole list: it records each header, moves hiding contacts that have
     * already expired, and arms a timer for the earliest remaining one.
     */
    fun scheduleExpiry(data: List<MultiItemEntity>?) {
        cancelHidingTimer()
        data ?: return
        loop@ for (item in data) {
            if (item is ModeGroupItem) {
                when (item.type) {
                    ModeGroupItem.fuzzyType -> fuzzyTitle = item
                    ModeGroupItem.accurateType -> accurateTitle = item
                    ModeGroupItem.hidingType -> {
                        hidingTitle = item
                        // If the hiding group is empty or its subItems is null, the scan moves on
                        // to the next item, so titles later in the list are still recorded.
                        if (item.subItems?.isEmpty() ?: true) {
                            continue@loop
                        }
                        // start get the hiding item store the min expire time
                        DaltaviaLog.debug("PrivacySettingAdapter", "getFirstExpireHidingItem")
                        var hidingItem: ModeSubItem? = null
                        // to a new list to make it safe
                        val copyList = ArrayList(item.subItems)
                        // the item with the earliest expire time is kept
                        var hidingTime = -1L
                        for (it in copyList) {
                            // get expire data
                            val hidingData = it.contact.privacy.disable
                            hidingData?.let { info ->
                                val expireTime = info.expireAt
                                if (expireTime != 0L) {
                                    if (expireTime < System.currentTimeMillis()) {
                                        // the time is expired, move the item out of the hiding group
                                        moveExpiredItem(it)
                                        hasRemovedExpired = true
                                    } else if (hidingTime == -1L || expireTime < hidingTime) {
                                        DaltaviaLog.debug("PrivacySettingAdapter", "has a new hiding data")
                                        hidingItem = it
                                        hidingTime = expireTime
                                    }
                                }
                            }
                        }
                        if (hasRemovedExpired) {
                            notifyDataSetChanged()
                            hasRemovedExpired = false
                        }

                        if (hidingItem != null) {
                            val expireInfo = (hidingItem!!).contact.privacy.disable
                            val expireTime = expireInfo!!.expireAt
                            DaltaviaLog.debug("PrivacySettingAdapter", "start observable timer : time = ${expireTime - System.currentTimeMillis()}")
                            // The expiry can pass between the scan and this line; a delay of zero
                            // or less is replaced by 1,000 ms, so the timer still fires and the
                            // next scan moves the contact.
                            var i = expireTime - System.currentTimeMillis()
                            if (i <= 0) {
                                i = 1000L
                            }
                            // The timer is observed on the main thread because TimeoutConsumer
                            // changes the adapter's data and notifies it.
                            hidingDisposable = io.reactivex.Observable.timer(i,
                                    TimeUnit.MILLISECONDS).subscribeOn(
                                    io.reactivex.schedulers.Schedulers.io()).observeOn(
                                    io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(TimeoutConsumer(hidingItem!!))
                        }
                    }
                }
            }
        }

    }

    /**
     * Runs when the timer fires: it moves the contact whose expiry was chosen, redraws the list,
     * and rescans mData so the next earliest expiry gets a timer; the rescan disposes the timer
     * that has just fired.
     */
    inner class TimeoutConsumer(val item: ModeSubItem) : io.reactivex.functions.Consumer<Long> {
        override fun accept(t: Long?) {
            DaltaviaLog.debug("PrivacySettingAdapter", "time over , start to move item")
            moveExpiredItem(item)
            notifyDataSetChanged()
            scheduleExpiry(mData)
        }
    }

    private fun moveExpiredItem(item: ModeSubItem) {
        // move this item from hiding to accurate/fuzzy
        val position = mData.indexOf(item)
        // Items at index 0 are never moved, so an item already out of the list (index -1) is
        // skipped; this check assumes the hiding group is first in the list.
        if (position > 0) {
            hidingTitle!!.subItems.remove(item)
            remove(position)
            // Clearing the expiry data hides the row's timer view on its next bind and keeps later
            // scans from picking this contact again.
            item.contact.privacy.disable = null
            // Only "ACCURATE" and "FUZZY" are handled; with any other mode the contact is removed
            // from the hiding group and put into no other group.
            val hidingVisibleType = item.contact.privacy.mode
            if (hidingVisibleType == "ACCURATE") {
                DaltaviaLog.debug("PrivacySettingAdapter", "hiding data move to accurate ${item.contact.uid}")
                accurateTitle!!.subItems.add(item)
                // Inserted right after the accurate header; indexOf is looked up after the remove
                // above, so the shifted position is used.
                addData(mData.indexOf(accurateTitle) + 1, item)
            } else if (hidingVisibleType == "FUZZY") {
                DaltaviaLog.debug("PrivacySettingAdapter", "hiding data move to fuzzy ${item.contact.uid}")
                fuzzyTitle!!.subItems.add(item)
                // The header is looked up after the removal above, so the index already includes
                // the shift caused by that removal.
                addData(mData.indexOf(fuzzyTitle) + 1, item)
            }
        }
    }


    override fun setNewData(data: MutableList<MultiItemEntity>?) {
        // A fresh list starts with a count of zero; the scan then records the new headers and arms
        // a new timer.
        super.setNewData(data)
        selectedCount = 0
        scheduleExpiry(data)
    }

    /**
     * A selection adds one and a deselection subtracts one, and the listener gets the new total
     * after each change.
     */
    private fun changeSelectedCount(selected: Boolean) {
        if (selected) {
            selectedCount++
        } else {
            selectedCount--
        }
        selectedCountListener?.invoke(selectedCount)
    }

    /**
     * Flips the whole group to the opposite of its current all-selected state.
     */
    fun toggleTitleSelection(view: View) {
        val item = view.tag as ModeGroupItem
        val allSelected = item.isAllSelected
        item.subItems.filter {
            // This keeps only the contacts not yet in the target state; for example, if one of
            // three contacts is selected and the target is "selected", two contacts change and the
            // count goes up by two.
            it.isSelected != !allSelected
        }.forEach {
            it.isSelected = !allSelected
            changeSelectedCount(it.isSelected)
        }
        item.isAllSelected = !allSelected
        notifyDataSetChanged()
    }

    /**
     * Counts each deselection, so the listener's total falls by the number of contacts that were
     * selected in this group.
     */
    fun clearSelection(titleItem: ModeGroupItem) {
        // deselect every selected item of the title
        titleItem.subItems.filter {
            it.isSelected
        }.forEach {
            it.isSelected = false
            changeSelectedCount(it.isSelected)
        }
        titleItem.isAllSelected = false
        notifyDataSetChanged()
    }

    private val titleClickListener = View.OnClickListener {
        toggleTitleSelection(it)
    }

    private val itemClickListener = View.OnClickListener {
        val item = it.tag as ModeSubItem
        item.isSelected = !item.isSelected
        // Only the icon of the clicked row changes here, not the whole row; after that, each
        // header containing this contact updates its set-all state.
        it.findViewById<ImageView>(R.id.item_select_iv).setImageResource(
                if (item.isSelected) R.drawable.ic_privacy_status_selected else R.drawable.ic_privacy_status_no_select)
        changeSelectedCount(item.isSelected)
        refreshTitleStates(item)
    }

    /**
     * Shared by all three header types; only the label and the icon differ between them.
     */
    private fun bindTitle(helper: BaseViewHolder, textRes: Int, iconRes: Int) {
        helper.setText(R.id.item_title_tv, context.getString(textRes))
        helper.setImageResource(R.id.item_title_ic_iv, iconRes)
    }

    companion object
}
