/*
 * Shows a four-page onboarding pager: three image pages and a final page with its own button, plus
 * a row of four indicator dots and a skip link. The prebuilt page views are held in pageViews and
 * handed to the ViewPager as they are, while pointViews holds the dots at matching indexes.
 * Selecting a page moves the highlighted dot, or on the last page hides the dots and the skip
 * link. Either the skip link or the final page's button marks the guide as shown in preferences
 * and moves on to LoginActivity.
 */
package com.here.chat.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.here.chat.R
import com.here.chat.common.text.PrefUtils
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : BaseActivity() {

    // Index of the dot currently highlighted. It is not updated on the last page, where the dots
    // are hidden.
    private var currentPage = 0
    private val pageViews = arrayListOf<View>()
    private val pointViews = arrayListOf<View>()

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            if (position == pageViews.size - 1) {
                guide_points.visibility = View.GONE
                guide_skip.visibility = View.GONE
            } else {
                if (guide_points.visibility != View.VISIBLE) {
                    guide_points.visibility = View.VISIBLE
                }
                if (guide_skip.visibility != View.VISIBLE) {
                    guide_skip.visibility = View.VISIBLE
                }
                // The two-argument getDrawable needs Lollipop; older devices fall back to the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pointViews[currentPage].background = resources.getDrawable(
                            R.drawable.guide_point, null)
                } else {
                    pointViews[currentPage].background = resources.getDrawable(
                            R.drawable.guide_point)
                }
                // Example: moving from index 0 to 1 resets dot 0 to guide_point, stores 1, then
                // highlights dot 1. After a visit to the last page, currentPage still names the
                // dot that was lit before it.
                currentPage = position
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pointViews[currentPage].background = resources.getDrawable(
                            R.drawable.guide_point_selected, null)
                } else {
                    pointViews[currentPage].background = resources.getDrawable(
                            R.drawable.guide_point_selected)
                }
            }
        }
    }

    private val pagerAdapter = object : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return pageViews.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Pages are inflated once and reused: they are added here and removed in destroyItem,
            // never re-inflated.
            container?.addView(pageViews[position])
            return pageViews[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container?.removeView(pageViews[position])
        }
    }

    private fun finishGuide() {
        // Sets the flag stored under "app_guide_is_showed" before leaving, then finishes so back
        // does not return to the guide.
        PrefUtils.putBoolean("app_guide_is_showed", true)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun initContent(bundle: Bundle?) {
        setContentView(R.layout.activity_guide)
        setTransparentStatusBar()
        pageViews.add(createGuidePage(R.drawable.guide_image_1))
        pageViews.add(createGuidePage(R.drawable.guide_image_2))
        pageViews.add(createGuidePage(R.drawable.guide_image_3))
        // Kept in a local so its button can be wired below.
        val finish = layoutInflater.inflate(R.layout.guide_view_finish, null)
        pageViews.add(finish)
        pointViews.add(guide_point_1)
        pointViews.add(guide_point_2)
        pointViews.add(guide_point_3)
        pointViews.add(guide_point_4)
        guide_view_pager.adapter = pagerAdapter
        guide_view_pager.addOnPageChangeListener(pageChangeListener)
        // Both exits call finishGuide and log the same event, differing only in the content text
        // that names which control was tapped.
        guide_skip.setOnClickListener {
            finishGuide()
            StatSdk.trackPageEventWithContent(
                    StatConstants.Pages.NEW_USER_GUIDE,
                    StatConstants.NewUserGuide.GUIDE_FINISH,
                    "点击 跳过"
            )
        }
        finish.findViewById<Button>(R.id.guide_finish_btn).setOnClickListener {
            finishGuide()
            StatSdk.trackPageEventWithContent(
                    StatConstants.Pages.NEW_USER_GUIDE,
                    StatConstants.NewUserGuide.GUIDE_FINISH,
                    "点击 进入活点地图"
            )
        }
    }

    // Inflates a fresh guide_view and sets the given drawable resource as the background of its
    // guide_image view, not as its image source.
    private fun createGuidePage(bg: Int): View {
        val view = layoutInflater.inflate(R.layout.guide_view, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById<ImageView>(R.id.guide_image).background =
                    resources.getDrawable(bg, null)
        } else {
            view.findViewById<ImageView>(R.id.guide_image).background =
                    resources.getDrawable(bg)
        }
        return view
    }

    override fun onDestroy() {
        guide_view_pager.removeOnPageChangeListener(pageChangeListener)
        super.onDestroy()
    }
}
