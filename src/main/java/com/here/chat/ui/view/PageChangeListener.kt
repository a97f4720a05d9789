/*
 * Keeps the indicator dots in step with the pager: on each page selection, the dot at the matching
 * index gets the selected shape and every other dot gets the normal one.
 */
package com.here.chat.ui.view

import android.support.v4.view.ViewPager
import com.here.chat.R
import com.daltavia.utils.DaltaviaLog

class PageChangeListener(private val chatView: ChatView) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        DaltaviaLog.verbose(ChatView.TAG, "onPageSelected:$position")
        val childCount = chatView.indicatorContainer.childCount
        // The modulo maps a page to a dot, e.g. page 7 with 3 dots highlights dot 1; an empty
        // indicator container makes this throw.
        val currentPage = position % childCount
        for (i in 0 until childCount) {
            val childAt = chatView.indicatorContainer.getChildAt(i)
            if (i == currentPage) {
                childAt.setBackgroundResource(R.drawable.shape_indicator_selected)
            } else {
                childAt.setBackgroundResource(R.drawable.shape_indicator_normal)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        DaltaviaLog.verbose(ChatView.TAG, "onPageScrollStateChanged:$state")
    }


}
