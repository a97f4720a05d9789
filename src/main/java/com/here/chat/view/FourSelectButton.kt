/*
 * Lays out its children in one horizontal row and keeps one of them selected. The selected child
 * is drawn 1.53 times larger, and the other children are shifted so the row still fits. onMeasure
 * derives the gap and the shift from child 0's size, and onLayout places the children as if child
 * 0 were the enlarged one. A click runs selectChild, which tells the listener and then animates
 * scale and translationX with an elastic curve. currentViewIndex is the shared state: -1 means no
 * selection has run yet, and it is read as index 0.
 */
package com.here.chat.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.daltavia.utils.DaltaviaLog
import com.zhy.autolayout.utils.AutoUtils
import kotlin.math.pow
import kotlin.math.sin

class FourSelectButton : ViewGroup {

    /**
     * Child shown selected at the first layout: 0 is enlarged directly in onLayout, and any other
     * index is reached through selectChild.
     */
    var defualtViewIndex: Int = 0

    private var childPadding: Int = 0

    private var childWidth = 0

    private var childHeight = 0

    /**
     * Half the extra width a child gains when enlarged; a 100 px child gives 100 * 0.53 / 2 = 26.5
     * px. Shifts of +offset, -offset and -2 * offset keep the enlarged child inside its reserved
     * slot.
     */
    private var offset: Float = 0.toFloat()

    /**
     * Receives the newly chosen child and index first, then the previous child and index, before
     * any animation starts.
     */
    private var childSelectListener: ((view: View, index: Int, old: View, oldIndex: Int) -> Unit)? = null

    private val interpolator = ElasticOutInterpolator()

    private val sidePadding = AutoUtils.getPercentWidthSize(40)

    private val scaleFactor = 1.53f

    //自定义点击事件，如果点击View不在当前划屏位置则开启动画
    private val childClickListener: View.OnClickListener = ChildClickListener()

    //当前View索引下标
    private var currentViewIndex = -1

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Animation length in milliseconds for clicks; selections made during layout pass 0, so views
     * jump straight to their end state.
     */
    private var duration: Long = 1500L

    //添加视图点击
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only children present at attach time get the click listener; children added later are
        // not wired.
        for (index in 0 until childCount) {
            getChildAt(index).setOnClickListener(childClickListener)
        }
    }

    //设置选中视图监听
    fun setOnChildSelectListener(listener: (view: View, index: Int, old: View, oldIndex: Int) -> Unit) {
        childSelectListener = listener
    }

    //开始Measure
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        )
        // Child 0's size stands for every child: the gap and offset assume all children share its
        // width.
        childWidth = getChildAt(0).measuredWidth
        childHeight = getChildAt(0).measuredHeight

        // 除去两侧留白、放大后的首个子视图和其余子视图后，剩余宽度均分为子视图间距
        val allw = measuredWidth - sidePadding * 2
        // Example: measured width 1000, sidePadding 40, four 100 px children: allw = 920, minus
        // 153 + 300 leaves 467, divided by 3 is 155.67, plus 0.5 truncates to 156.
        childPadding = ((allw
                - (getChildAt(0).measuredWidth * scaleFactor + getChildAt(0).measuredWidth * (childCount - 1))) /
                (childCount - 1) + 0.5).toInt()

        offset = getChildAt(0).measuredWidth * (scaleFactor - 1) / 2
    }

    fun getCurrentView(): Int {
        if (currentViewIndex == -1) {
            return 0
        }
        return currentViewIndex
    }

    private fun selectChild(child: View, jumpTime: Long) {

        var childIndex = indexOfChild(child)
        // Before the first selection the row is laid out with child 0 enlarged, so -1 is taken as
        // 0 here.
        if (currentViewIndex == -1) {
            currentViewIndex = 0
        }

        // Views that are not children and clicks on the current child change nothing and do not
        // reach the listener.
        if (childIndex < 0 || childIndex == currentViewIndex) {
            return
        }

        val old = childSelectListener
        if (old != null) {
            old(child, childIndex, getChildAt(currentViewIndex), currentViewIndex)
        }

        //开启View位移动画
        val dis = childIndex - currentViewIndex

        // Moving right: the new child grows and shifts left by offset. Children between the old
        // and new one shift left by 2 * offset into the space the shrinking old child gives up.
        // Children after the new one stay put.
        if (dis > 0) {
            animateScaleUp(child,jumpTime)
            animateTranslationX(child, 0f, -offset,jumpTime)

            val oldView = getChildAt(currentViewIndex)
            animateScaleDown(oldView,jumpTime)
            // Child 0 was enlarged with +offset and the others with -offset, so the old view's
            // start value depends on which it was.
            if (currentViewIndex == 0) {
                animateTranslationX(oldView, offset, 0f,jumpTime)
            } else {
                animateTranslationX(oldView, -offset, -2 * offset,jumpTime)
            }
            for (i in currentViewIndex + 1 until childIndex) {
                val otherView = getChildAt(i)
                animateTranslationX(otherView, 0f, -2 * offset,jumpTime)
            }
        } else {
            // Moving left mirrors this: children between return from -2 * offset to 0, making room
            // for the new enlarged child.
            animateScaleUp(child,jumpTime)
            if (childIndex == 0) {
                animateTranslationX(child, 0f, offset,jumpTime)
            } else {
                animateTranslationX(child, -2 * offset, -offset,jumpTime)
            }
            val oldView = getChildAt(currentViewIndex)
            animateScaleDown(oldView,jumpTime)
            animateTranslationX(oldView, -offset, 0f,jumpTime)
            for (i in childIndex + 1 until currentViewIndex) {
                val otherView = getChildAt(i)
                animateTranslationX(otherView, -2 * offset, 0f,jumpTime)
            }
        }
        // Updated only after the animations start, since the steps above need the old index.
        currentViewIndex = childIndex

    }

    fun getSelectView(): View {
        return getChildAt(if (currentViewIndex == -1) 0 else currentViewIndex )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        // With one child or none, no layout is done.
        if(childCount <= 1 ) {
            return
        } else {
            val w = width
            val h = height
            var allw = 0
            DaltaviaLog.debug("FourSelectButton", "onLayout w = $w , h = $h")
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                val top = (h - child.measuredHeight) / 2

                val left: Int
                val right: Int
                //记录第一个View的X轴位置
                if (index == 0) {
                    left = sidePadding
                    right = sidePadding + child.measuredWidth
                    // allw tracks the right edge reached so far, using child 0's enlarged width so
                    // the next child starts after the enlarged slot.
                    allw = sidePadding + (child.measuredWidth * scaleFactor + 0.5).toInt()

                    DaltaviaLog.debug(
                        "FourSelectButton",
                        " $left , $top , $right , ${child.measuredHeight + top}"
                    )

                    child.layout(left, top, right, child.measuredHeight + top)
                    // Shows child 0 as selected at once (duration 0) while no selection has run.
                    if (defualtViewIndex == 0 && currentViewIndex == -1) {
                        //默认显示在第一个位置，开启动画
                        animateScaleUp(child,0)
                        animateTranslationX(child, 0f, offset,0)
                    }
                    continue
                } else {
                    left = allw + childPadding
                    allw += child.measuredWidth + childPadding
                    right = allw
                }
                DaltaviaLog.debug(
                    "FourSelectButton",
                    "$left , $top , $right , ${child.measuredHeight + top}"
                )
                child.layout(left, top, right, child.measuredHeight + top)
            }
            // Any other default goes through selectChild with duration 0, which enlarges that
            // child and shrinks child 0 from its assumed enlarged state.
            if (defualtViewIndex != 0 && currentViewIndex == -1) {
                // 切换到默认选中的视图
                selectChild(getChildAt(defualtViewIndex), 0)
            }
        }
    }

    //自定义点击事件
    private inner class ChildClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            selectChild(v, duration)
        }
    }

    //开始放大缩小动画
    private fun animateScaleUp(target: View, jumpTime: Long) {
        // Scaling uses the view's pivot, by default its centre, so the child grows offset px past
        // each side.
        val scaleXAnim = ObjectAnimator.ofFloat(target, "scaleX", 1.0f, scaleFactor)
        val scaleYAnim = ObjectAnimator.ofFloat(target, "scaleY", 1.0f, scaleFactor)

        val animSet = AnimatorSet()
        animSet.play(scaleXAnim).with(scaleYAnim)
        animSet.interpolator = interpolator
        animSet.duration = jumpTime
        animSet.start()
    }

    //恢复动画
    private fun animateScaleDown(target: View , jumpTime: Long) {
        val scaleXAnim = ObjectAnimator.ofFloat(target, "scaleX", scaleFactor, 1.0f)

        val scaleYAnim = ObjectAnimator.ofFloat(target, "scaleY", scaleFactor, 1.0f)

        val animSet = AnimatorSet()
        animSet.play(scaleXAnim).with(scaleYAnim)
        animSet.interpolator = interpolator
        animSet.duration = jumpTime
        animSet.start()
    }

    //平移动画
    private fun animateTranslationX(target: View, fromValues: Float, toValues: Float , jumpTime: Long) {
        val translateX = ObjectAnimator.ofFloat(target, "translationX", fromValues, toValues)
        translateX.setDuration(jumpTime)
        translateX.interpolator = interpolator
        translateX.start()
    }

    private class ElasticOutInterpolator : TimeInterpolator {
        override fun getInterpolation(input: Float): Float {
            // Elastic ease-out: 2^(-16t) damps a sine with period 0.25. At t = 0, sin(-π/2) gives
            // 0; at t = 1 it gives 1 - 2^-16, about 0.99998. In between the value overshoots 1 and
            // settles.
            return (2.0.pow((-16 * input).toDouble()) * sin((input - 0.0625f) * 2 * Math.PI / 0.25) + 1).toFloat()
        }
    }

    companion object
}
