/*
 * Draws an avatar masked by a mark image. The avatar is drawn into an offscreen layer, then the
 * mark is drawn over it with DST_IN, so only avatar pixels under the mark's opaque parts remain,
 * taking the mark's alpha. Both images stretch to the full view size set in onSizeChanged, and
 * setBitmap swaps in a new avatar.
 */
package com.here.chat.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Xfermode
import android.util.AttributeSet
import android.view.View
import com.here.chat.R

class GuardedAvatarView : View {
    private lateinit var defaultBitmap: Bitmap
    private lateinit var markBitmap: Bitmap
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val mode = PorterDuff.Mode.DST_IN
    private val xfermode: Xfermode = PorterDuffXfermode(mode)
    private lateinit var markRect: RectF
    private lateinit var avatarRect: RectF

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    )

    init {
        defaultBitmap = BitmapFactory.decodeResource(resources, R.drawable.default_avatar_icon)
        markBitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_guarded_avatar_marke)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawColor(Color.TRANSPARENT)
        // The separate layer keeps DST_IN from erasing what is already on the canvas beneath the
        // view.
        val layerId = canvas.saveLayer(markRect, paint, Canvas.ALL_SAVE_FLAG)
        canvas.drawBitmap(defaultBitmap, null, avatarRect, paint)
        // The xfermode is cleared right after, so the shared paint draws the avatar normally on
        // the next pass.
        paint.xfermode = xfermode
        canvas.drawBitmap(markBitmap, null, markRect, paint)
        paint.xfermode = null
        canvas.restoreToCount(layerId)
    }

    fun setBitmap(bitmap: Bitmap) {
        // The previous bitmap, including the default decoded in init, is recycled. The view owns
        // whatever is passed in, so it must not be used elsewhere afterwards.
        defaultBitmap.recycle()
        defaultBitmap = bitmap
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        markRect = RectF(0F, 0F, w.toFloat(), h.toFloat())
        avatarRect = RectF(0F, 0F, w.toFloat(), h.toFloat())
    }
}
