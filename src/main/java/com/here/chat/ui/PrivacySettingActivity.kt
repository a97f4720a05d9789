/*
 * Shows the user's friends in a four-column grid, grouped by location-sharing mode (accurate,
 * fuzzy, hiding), and lets the user move selected friends to another mode. Opening a group
 * collapses the other two, and checking friends in it slides in a panel of three mode buttons. A
 * button click gathers every checked friend into LocationShareState records and sends them through
 * FriendManager.setPrivacy2 on an IO thread. On success refreshData rebuilds the list from
 * FriendManager, reopens the group that was open and closes the panel. The adapter, the
 * isPanelShown flag and the two cached slide offsets are shared state that initContent must set up
 * before the other methods run.
 */
package com.here.chat.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.here.chat.R
import com.here.chat.common.hereapi.bean.LocationShareState
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.logic.manager.FriendManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.adapter.ModeGroupItem
import com.here.chat.ui.adapter.PrivacySettingAdapter
import com.here.chat.ui.adapter.TimingHideItem
import com.here.chat.ui.dialog.PrivacyTimeDialog
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_privacy_setting.*

import java.util.ArrayList

class PrivacySettingActivity : BaseActivity(), BaseActivity.EntranceMarker {
    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_privacy_setting)
        setTransparentStatusBar()
        // These sizes are read once here and used only by applyItemOffsets when laying out friend
        // cells.
        itemInterval = resources.getDimension(R.dimen.privacy_item_interval).toInt()
        itemMarginLeft = resources.getDimension(R.dimen.privacy_item_margin_left).toInt()
        itemMarginVertical = resources.getDimension(R.dimen.privacy_item_margin_top_and_bottom).toInt()
        screenWidth = resources.displayMetrics.widthPixels
        itemWidth = resources.getDimension(R.dimen.privacy_item_width).toInt()

        // The column count of 4 must match the hard-coded modulo 4 and the four-item width math in
        // applyItemOffsets.
        val manager = GridLayoutManager(this, 4)
        val list = FriendManager.buildFriendListItems()
        adapter = PrivacySettingAdapter(list, this)

        // Friend items take one cell, every other row spans the whole grid
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Any view type other than 1 takes manager.spanCount, so titles, headers and the
                // footer always fill a whole row.
                return if (adapter!!.getItemViewType(position) != 1) manager.spanCount else 1
            }
        }

        // Builder(0) is given view type 0, and the click ids are the views inside a pinned header
        // whose clicks are passed to the listener below.
        privacyRv.addItemDecoration(
                com.oushangfeng.pinnedsectionitemdecoration.PinnedHeaderItemDecoration.Builder(0)
                        .setClickIds(*intArrayOf(R.id.item_title_set_all))
                        .setHeaderClickListener(object : com.oushangfeng.pinnedsectionitemdecoration.callback.OnHeaderClickListener {
                            override fun onHeaderClick(view: View?, id: Int, position: Int) {
                                DaltaviaLog.debug(TAG, "setHeaderClickListener  onHeaderClick , $position")
                                if (id == R.id.item_title_set_all) {
                                    adapter!!.toggleTitleSelection(view!!)
                                }
                                // An id of -1 is handled like a tap on the row itself and goes
                                // through the same expand and collapse path as a normal item
                                // click.
                                if (id == -1) {
                                    onItemClicked(position)
                                }
                            }
                        }).create())

        // sectionDecoration is a property initialised at construction, so it is already non-null
        // here even though it is declared further down.
        privacyRv.addItemDecoration(sectionDecoration)
        // The isPanelShown checks mean the show and hide animations run only when the count
        // crosses zero, not on every change.
        adapter!!.selectedCountListener = { count: Int ->
            DaltaviaLog.debug(TAG, "select count change ${count.toString()}")
            if (count > 0 && !isPanelShown) {
                showPanel()
            } else if (count == 0 && isPanelShown) {
                hidePanelViews()
            }
        }

        // Both the adapter's item clicks and the pinned-header taps end in onItemClicked, so
        // expand and collapse behave the same either way.
        adapter!!.setOnItemClickListener { parent, view, position ->
            DaltaviaLog.debug(TAG, "setOnItemClickListener " + position)
            onItemClicked(position)

        }
        // Inflating against a throwaway FrameLayout with attach=false keeps the root's layout
        // params without adding the view to that parent. sectionDecoration subtracts
        // footerLayoutCount so this footer is not treated as a friend cell.
        val footerView = layoutInflater.inflate(R.layout.foot_empty, FrameLayout(this), false)
        com.zhy.autolayout.utils.AutoUtils.auto(footerView)
        adapter!!.addFooterView(footerView)

        privacyRv.setAdapter(adapter)
        privacyRv.setLayoutManager(manager)
        // The expiry scheduling started here is stopped in onDestroy through cancelHidingTimer.
        adapter!!.scheduleExpiry(adapter!!.getData())
        closeIv.setOnClickListener { finish() }
        // Accurate and fuzzy save at once with expire 0. Only the hiding button asks for a time
        // first.
        settingAccurateLl.setOnClickListener { saveSettings(ModeGroupItem.accurateMode(), 0) }
        settingFuzzyLl.setOnClickListener { saveSettings(ModeGroupItem.fuzzyMode(), 0) }
        settingHidingLl.setOnClickListener { showTimeSelectDialog() }
        // Registered here and removed in onDestroy, so FriendManager stops calling back into this
        // activity once it is destroyed.
        FriendManager.addFriendDeletedListener(selectionListener)
    }

    /**
     * The dialog and its listener are created on the first call only, and every later call shows
     * that same instance again.
     */
    private fun showTimeSelectDialog() {
        if (timeDialog == null) {
            timeDialog = PrivacyTimeDialog()
            timeDialog!!.listener = object : PrivacyTimeDialog.TimeSelectListener2 {
                override fun onTimeSelected(time: Long) {
                    DaltaviaLog.debug(TAG, "on select time " + time)
                    saveSettings(ModeGroupItem.hidingMode(), time)
                }
            }
        }
        timeDialog!!.show(supportFragmentManager, "time_select")
    }

    /**
     * Gives spacing only to friend cells, and works out a cell's group from where the titles sit.
     * Example: with headerCount 1, the fuzzy title at data index 6 and the hiding title at 11,
     * accurate cells are positions 2 to 4 and fuzzy cells start at 7.
     */
    private val sectionDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State) {
            val itemPosition = parent.getChildLayoutPosition(view)
            val itemType = adapter!!.getItemViewType(itemPosition)
            // The Kotlin indexed setter calls Rect.set(0, 0, 0, 0), which clears all four sides
            // before any early return.
            outRect[0, 0, 0] = 0
            // Types 0, 2 and 3 return with the zeroed rect, so they get no margin at all.
            if (itemType == 0 || itemType == 2 || itemType == 3) {
                DaltaviaLog.debug(TAG, "getItemOffsets igno ")
                return
            }
            // The accurate title is taken to sit right after the single header, at adapter
            // position 1.
            val acHeadPos = headerCount
            val fuzPos = adapter!!.data.indexOf(adapter!!.fuzzyTitle)
            val hiddenPos = adapter!!.data.indexOf(adapter!!.hidingTitle)

            val acStart = acHeadPos + 1
            val acEnd = fuzPos - 1 - headerCount
            val fuzStart = fuzPos + 1
            val fuzEnd = hiddenPos - 1 - headerCount
            val hiddenStart = hiddenPos + 1
            // Example: 20 adapter items with one footer gives hiddenEnd 16, and the group foot
            // passed below is 17.
            val hiddenEnd = adapter!!.itemCount - adapter!!.footerLayoutCount - 1 - 2
            if (acStart <= itemPosition && acEnd >= itemPosition) {
                applyItemOffsets(outRect, itemPosition, acHeadPos, fuzPos)
            } else if (fuzStart <= itemPosition && fuzEnd >= itemPosition) {
                applyItemOffsets(outRect, itemPosition, fuzPos, hiddenPos)
            } else if (hiddenStart <= itemPosition && hiddenEnd >= itemPosition) {
                applyItemOffsets(outRect, itemPosition, hiddenPos,
                        adapter!!.itemCount - adapter!!.footerLayoutCount - 2)
            }
        }
    }
    private val headerCount = 1
    /**
     * groupFootPos is the position just past the group's last cell. The four-cell checks below are
     * by position, so they match the first and last grid row only when rows are filled from the
     * group start.
     */
    private fun applyItemOffsets(outRect: Rect, itemPosition: Int, groupHeadPos: Int,
                                 groupFootPos: Int) {
        // Only the first four cells of a group, which form its first row, get the outer top
        // margin.
        val top = if (itemPosition > groupHeadPos + 4) 0 else itemMarginVertical
        // Example: a group of six cells at head+1 to head+6 has its foot at head+7. Only cells
        // head+1 and head+2 fall below head+3 and get itemInterval, while the last four get
        // itemMarginVertical.
        val bottom = if (itemPosition < groupFootPos - 4) itemInterval else itemMarginVertical
        var left = 0
        // This is the cell's index inside its group, so % 4 gives its column no matter where the
        // group starts.
        val modeGroupPosition = itemPosition - groupHeadPos - 1
        when (modeGroupPosition % 4) {
            0 -> left = itemMarginLeft
            // With g = (screenWidth − 2·margin − 4·itemWidth)/6, the three gaps between items come
            // out at about 2g each. Example: 1080 wide, margin 40, item 200 gives g = 33, which
            // places the items at 40, 307, 573 and 840.
            1 -> left = screenWidth / 4 -
                    itemWidth - (screenWidth - 2 * itemMarginLeft - itemWidth * 4) / 6
            2 -> left = (screenWidth - 2 * itemMarginLeft - itemWidth * 4) / 6
            // The last column sits its item so that it ends itemMarginLeft from the right edge,
            // mirroring column 0.
            3 -> left = screenWidth / 4 - itemWidth - itemMarginLeft
        }
        outRect.top = top
        outRect.bottom = bottom
        outRect.left = left
    }


    /**
     * Refreshes only when the callback's Boolean is false, and the UserInfo3 argument is ignored.
     */
    private val selectionListener: (UserInfo3, Boolean) -> Unit = { _, deleted ->
        if (!deleted) {
            refreshData()
        }
    }


    /**
     * mode is the target group's mode, and expire is used only for hiding.
     */
    private fun saveSettings(mode: Int, expire: Long) {
        val data = adapter!!.data
        val shareStates = ArrayList<LocationShareState>()
        for (item in data) {
            if (item is ModeGroupItem) {
                // Skips title rows and friends already in the target group, except when hiding,
                // where friends already hidden are sent again with the new expiry.
                if (item.mode == mode && mode != ModeGroupItem.hidingMode() ||
                        item.mode == ModeGroupItem.titleMode()) {
                    continue
                }
                // Checked friends of every group are read whether that group is open or not.
                for (subItem in item.subItems) {
                    if (subItem.checked) {
                        val shareState = LocationShareState()
                        shareState.uid = subItem.data.uid
                        if (mode == ModeGroupItem.accurateMode()) {
                            shareState.mode = "ACCURATE"
                        } else if (mode == ModeGroupItem.fuzzyMode()) {
                            shareState.mode = "FUZZY"
                        } else if (mode == ModeGroupItem.hidingMode()) {
                            // Only the hiding mode sets expireTime, so accurate and fuzzy records
                            // keep the default value of LocationShareState.
                            shareState.mode = "DISABLE"
                            shareState.expireTime = expire
                        }
                        shareStates.add(shareState)
                    }
                }
            }
        }
        // With nothing checked, the request is skipped but the list is still rebuilt and the panel
        // closed.
        if (shareStates.isNotEmpty()) {
            FriendManager.setPrivacy2(shareStates)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Any> {
                        // Runs on the main thread because of observeOn, so refreshData can touch
                        // the views safely.
                        refreshData()
                    }, Consumer<Throwable> { throwable ->
                        ToastUtil.showShort(
                                ErrorHandler.getErrorMessage(throwable, this@PrivacySettingActivity,
                                        R.string.error_network_problem))
                        // On failure there is no refresh, so the checked friends and the open
                        // panel stay as they were.
                        ErrorHandler.reportException(throwable)
                        DaltaviaLog.logException(TAG, throwable)

                    })
        } else {
            refreshData()
        }
    }

    /**
     * The slide-out transition is set after super.finish, and it applies to the close button as
     * well.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.ac_null, R.anim.ac_slide_right_out)
    }

    /**
     * Records which group is open, rebuilds the data, reopens the group with the same mode and
     * closes the panel.
     */
    private fun refreshData() {
        var changedMode: Int? = null
        if (adapter != null) {
            var mode: Int? = null
            // The groups are checked in the order accurate, fuzzy, hiding, and the first open one
            // decides changedMode.
            val accurate: ModeGroupItem? = adapter!!.accurateTitle
            if (accurate != null && accurate.isExpanded) {
                mode = accurate.mode
                changedMode = mode
            } else {
                val fuzzy: ModeGroupItem? = adapter!!.fuzzyTitle
                if (fuzzy != null && fuzzy.isExpanded) {
                    mode = fuzzy.mode
                    changedMode = mode
                } else {
                    val hideGroupItem: ModeGroupItem? = adapter!!.hidingTitle
                    if (hideGroupItem != null && hideGroupItem.isExpanded) {
                        mode = hideGroupItem.mode
                        changedMode = mode
                    }
                }
            }
            // setNewData replaces every item, so old ModeGroupItem references no longer match
            // anything in the adapter.
            val list = FriendManager.buildFriendListItems()
            adapter!!.setNewData(list)
            var reexpandItem: ModeGroupItem? = null
            // If more than one group had the same mode, the last one in the list would be the one
            // reopened.
            for (item in adapter!!.data) {
                if (item is ModeGroupItem) {
                    mode = item.mode
                    if (changedMode != null && mode == changedMode) {
                        reexpandItem = item
                    }
                }
            }

            val subItems = if (reexpandItem != null) reexpandItem.subItems else null
            // onItemClicked toggles, so this reopens the group only when the rebuilt group starts
            // out collapsed. A group that is now empty falls back to the default description.
            if (changedMode != null && reexpandItem != null && subItems != null && subItems.isNotEmpty()) {
                onItemClicked(adapter!!.data.indexOf(reexpandItem))
            } else {
                //默认
                updateDescription(-2)
            }

            // The panel is closed after every refresh, whatever the selection count was.
            hidePanelViews()
        }

    }

    /**
     * Called with adapter positions. A group row toggles, while a TimingHideItem row opens another
     * screen.
     */
    private fun onItemClicked(position: Int) {
        if (adapter != null) {
            val item = adapter!!.getItem(position) as MultiItemEntity?
            if (item is ModeGroupItem) {
                // A null or empty group is never expanded. Modes other than the three known ones
                // get an empty tip and no toast.
                if (item.subItems == null || item.subItems.isEmpty()) {
                    //准备展开时发现无好友下面无好友,提示
                    val mode = item.mode
                    val tip: String = when (mode) {
                        ModeGroupItem.accurateMode() -> getString(R.string.privacy_ac_acc_mode)
                        ModeGroupItem.fuzzyMode() -> getString(R.string.privacy_ac_fuzzy_mode)
                        ModeGroupItem.hidingMode() -> getString(R.string.privacy_ac_hiding_mode)
                        else -> ""
                    }
                    if (!TextUtils.isEmpty(tip)) {
                        ToastUtil.showLong("${tip}下没有好友哦")
                    }
                } else {
                    //折叠关闭当前
                    if (!item.isExpanded) {
                        //展开 .-> 展开当前 收缩其他操作
                        adapter!!.expandAll(position, false, true)
                        // The description follows the group that was just opened.
                        updateDescription(item.mode)
                        //关闭其他的所有分组
                        collapseOthers(adapter!!.accurateTitle!!, item)
                        // collapseOthers looks up each title's position again with
                        // getParentPosition, because the expand above has shifted the positions.
                        // All three titles must be non-null here, or the !! throws.
                        collapseOthers(adapter!!.fuzzyTitle!!, item)
                        collapseOthers(adapter!!.hidingTitle!!, item)
                    } else {
                        // Collapsing a group also unchecks its friends and brings back the default
                        // description.
                        adapter!!.collapse(position, false)
                        adapter!!.clearSelection(item)
                        updateDescription(-2)
                    }
                }

            } else if (item is TimingHideItem) {
                // The stat event is logged under the HOME page even though it fires from this
                // screen.
                startActivity(Intent(this, TimingHideActivity::class.java))
                StatSdk.trackPageEvent(StatConstants.Pages.HOME, StatConstants.Home.TO_TIMING_HIDE)
            }
        }
    }

    /**
     * Compares the two groups with equals, so the group being opened is never collapsed.
     */
    private fun collapseOthers(toCollapse: ModeGroupItem, current: ModeGroupItem) {
        if (toCollapse != current) {
            adapter!!.collapse(adapter!!.getParentPosition(toCollapse))
        }
    }

    /**
     * Any mode other than the three known ones, such as -2, shows the default privacy_setting_desc
     * text.
     */
    private fun updateDescription(mode: Int) {
        var desc = getString(R.string.privacy_setting_desc)
        if (mode == ModeGroupItem.accurateMode()) {
            desc = getString(R.string.privacy_ac_acc_decs)
        } else if (mode == ModeGroupItem.fuzzyMode()) {
            desc = getString(R.string.privacy_ac_fuzzy_decs)
        } else if (mode == ModeGroupItem.hidingMode()) {
            desc = getString(R.string.privacy_ac_hiding_decs)
        }
        privacySettingDescTv.text = desc
    }

    override fun onDestroy() {
        if (adapter != null) {
            adapter!!.cancelHidingTimer()
        }
        // The listener is removed before super.onDestroy, while the activity is still valid.
        FriendManager.removeFriendDeletedListener(selectionListener)
        super.onDestroy()
    }

    /**
     * All panel and header animations here use this 200 ms length.
     */
    private val animDuration: Long = 200
    /**
     * Fades and scales the title and description back in, fades the buttons out and slides them
     * back to their resting X.
     */
    private fun hidePanelViews() {
        isPanelShown = false
        animateAlphaScale(privacySettingTitleTv, 0f, 1f)
        animateAlphaScale(privacySettingDescTv, 0f, 1f)

        animateAlpha(settingAccurateLl, 1f, 0f)
        animateAlpha(settingHidingLl, 1f, 0f)
        animateAlpha(settingFuzzyLl, 1f, 0f)

        // If the panel was never shown, both offsets are still -1, so the slides run from −1 px to
        // 0.
        animateTranslationX(settingFuzzyLl, accurateOffset.toFloat(), 0f)
        animateTranslationX(settingHidingLl, hidingOffset.toFloat(), 0f)
        // The buttons stay VISIBLE with alpha 0, so they are made unclickable to stop taps on the
        // hidden panel.
        settingFuzzyLl.isClickable = false
        settingHidingLl.isClickable = false
        settingAccurateLl.isClickable = false
    }

    /**
     * Runs only after layout, because the offsets below need the measured widths and left
     * positions.
     */
    private fun showPanel() {
        isPanelShown = true
        animateAlphaScale(privacySettingTitleTv, 1f, 0f)
        animateAlphaScale(privacySettingDescTv, 1f, 0f)
        settingAccurateLl.visibility = View.VISIBLE
        settingHidingLl.visibility = View.VISIBLE
        settingFuzzyLl.visibility = View.VISIBLE
        // -1 means the offset has not been measured yet, so each offset is computed once and then
        // reused. Example: header 1080 wide with the accurate button at left 40 and width 200
        // gives 540 − 40 − 100 = 400, the shift from the button's centre to the header's centre.
        if (accurateOffset == -1) {
            accurateOffset =
                    headLayoutFl.width / 2 - settingAccurateLl.left - settingAccurateLl.width / 2
        }
        // Using the same example, 1080 − 80 − 200 = 800 puts the button 40 px from the right edge.
        // Both offsets are measured from settingAccurateLl, so the fuzzy and hiding buttons line
        // up only if they start where it sits.
        if (hidingOffset == -1) {
            hidingOffset = headLayoutFl.width - settingAccurateLl.left * 2 - settingAccurateLl.width
        }
        animateAlpha(settingAccurateLl, 0f, 1f)
        animateAlpha(settingHidingLl, 0f, 1f)
        animateAlpha(settingFuzzyLl, 0f, 1f)
        animateTranslationX(settingFuzzyLl, 0f, accurateOffset.toFloat())
        animateTranslationX(settingHidingLl, 0f, hidingOffset.toFloat())
        settingFuzzyLl.isClickable = true
        settingHidingLl.isClickable = true
        settingAccurateLl.isClickable = true
    }

    /**
     * Alpha and both scale axes share one begin and end value, so shrinking and fading happen
     * together.
     */
    private fun animateAlphaScale(target: View, begin: Float, end: Float) {
        val alphaAnimator = ObjectAnimator.ofFloat(target, "alpha", begin, end)
        val scaleXAnimator = ObjectAnimator.ofFloat(target, "scaleX", begin, end)
        val scaleYAnimator = ObjectAnimator.ofFloat(target, "scaleY", begin, end)
        val set = AnimatorSet()
        set.play(alphaAnimator).with(scaleXAnimator).with(scaleYAnimator)
        set.duration = animDuration
        set.start()
    }

    private fun animateTranslationX(target: View, begin: Float, end: Float) {
        val transX = ObjectAnimator.ofFloat(target, "translationX", begin, end)
        transX.duration = animDuration
        transX.start()
    }

    private fun animateAlpha(target: View, begin: Float, end: Float) {
        val alphaAnimator = ObjectAnimator.ofFloat(target, "alpha", begin, end)
        alphaAnimator.duration = animDuration
        alphaAnimator.start()
    }

    private var itemMarginLeft = 0
    private var itemMarginVertical = 0
    private var itemInterval = 0
    private var screenWidth = 0
    private var itemWidth = 0
    /**
     * Set in initContent. Most later uses go through !! and so depend on that having run.
     */
    private var adapter: PrivacySettingAdapter? = null
    private var isPanelShown: Boolean = false
    /**
     * -1 marks an offset not yet measured. showPanel fills both in on its first run and they are
     * never reset.
     */
    private var accurateOffset = -1
    private var hidingOffset = -1
    companion object {
        val TAG = PrivacySettingActivity::class.java.simpleName
    }
    /**
     * Created on the first showTimeSelectDialog call and reused for the life of the activity.
     */
    private var timeDialog: PrivacyTimeDialog? = null


}
