/*
 * Inflates the one-key help layout into this frame and prepares a blinking alpha animation for its
 * light image; setText writes the hint through a lazily built id-to-view cache.
 */
package com.here.chat.view

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.here.chat.R

class HomeOneKeyHelpView : FrameLayout{

    private var viewCache : HashMap<Int,View?>? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    ) {
        initView(context)
    }

    private var animView: ImageView? = null
    /**
     * Fades alpha from 0 to 1 over 1000 ms and back, forever. This class never starts it, so its
     * owner starts and cancels it.
     */
    lateinit var animator: ObjectAnimator

    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.veiw_home_one_key_help, this);
        animView =  findViewById<View>(R.id.anim_light) as ImageView
        animator =  ObjectAnimator.ofFloat(animView, "alpha", 0f, 1f)
        animator.duration = 1000
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.repeatMode = ObjectAnimator.REVERSE
    }

    //设置提示内容
    fun setText(str: String) {
        this.findViewByIdCache<TextView>(R.id.tv_one_key).text = str
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findViewByIdCache(id: Int): T {
        // The map is created on the first lookup.
        val cache = viewCache ?: HashMap<Int, View?>().apply { viewCache = this }
        var view = cache[id]
        // A null result from findViewById is stored, but it counts as a miss and is looked up
        // again on the next call.
        if (view == null ) {
            view = findViewById(id)
            cache[id] = view
        }
        // The cast is unchecked, so the caller's type parameter must match the real view type.
        return view as T
    }

    companion object

}
