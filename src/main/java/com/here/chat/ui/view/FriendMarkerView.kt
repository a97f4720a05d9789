/*
 * Shows a friend's avatar as a map marker in a small or a selected big mode. It runs
 * ValueAnimators for the switch between modes and for idle heartbeat pulses, and in big mode it
 * also shows the friend's geocoded address, distance and last-update time. select and deselect
 * flip avatarShowType, refresh the backgrounds, the red point and the location text, then start a
 * 500 ms transition. When that transition ends, its listener calls startLocationAnimation, which
 * restarts the heartbeat for the new mode and the top icons. Location data is read from
 * LocationManager2 by uid on each use, so with an empty uid refreshLocation does nothing and
 * select skips the friend-info fetch.
 */
package com.here.chat.ui.view

import com.here.chat.logic.manager.GeoAddressApi
import com.here.chat.logic.manager.fromGeocodeResult
import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.BaseLocation
import com.here.chat.common.hereapi.bean.LocationType
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.logic.manager.FaceManager
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.LocationManager2
import com.here.chat.logic.manager.RobotManager
import com.here.chat.util.ImageLoader
import com.here.chat.util.MathUtils
import com.here.chat.util.TimeFormatter
import com.daltavia.utils.DaltaviaLog
import com.tencent.map.geolocation.TencentLocationUtils
import com.tencent.tencentmap.mapsdk.maps.model.LatLng

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.Random

import kotlin.math.pow
import kotlin.math.sin

/**
 * 地图 好友头像显示
 */
class FriendMarkerView : FrameLayout {
    /**
     * 加载开始的时间，加载超过10秒后自动停止加载
     */
    private var loadingStartTime: Long = 0
    
    /**
     * view的加载状态
     */
    private var isLoading : Boolean = false

    /**
     * Handle of the geocode request sent by updateLocationInfo. It is set to null on error so the
     * next call retries at once.
     */
    private var locationTask: Disposable? = null
    /**
     * Wall-clock time of the last geocode request. Together with locationTask it keeps
     * updateLocationInfo from sending more than one request every 10 seconds while a request is
     * still undisposed.
     */
    private var lastLocationRequestTime = 0L

    companion object {
        /**
         * Alpha given to the small avatar and its background when the friend's location type is
         * LAG.
         */
        private var LAG_ALPHA = 0.5f

        /**
         * Avatar scale in big mode. Every heartbeat multiplies its own scale by this factor or by
         * SMALL_SCALE, so a pulse keeps the size of the current mode.
         */
        private var BIG_SCALE = 1.9f
        private var SMALL_SCALE = 1.0f

        /**
         * Base vertical offset in small mode. Big mode lifts the avatar by
         * getAvatarTranslateYByBigMode instead.
         */
        private val ZERO_TRANSLATE_Y = 0f
        private val TAG = FriendMarkerView::class.java.simpleName
    }

    /**
     * 头像 下移 / 上移动画
     */
    private val animatorStateListener = object : Animator.AnimatorListener{
        override fun onAnimationRepeat(p0: Animator?) {
        }

        // Fires when the select or deselect transition ends. It clears isAnimating so setTopIcon
        // may change visibility again, then restarts the heartbeat and top icons for the mode just
        // entered.
        override fun onAnimationEnd(p0: Animator?) {

            isAnimating = false
            startLocationAnimation()

        }

        override fun onAnimationCancel(p0: Animator?) {
        }

        // Set while the 500 ms transition runs, so setTopIcon leaves icon visibility unchanged
        // until the transition ends.
        override fun onAnimationStart(p0: Animator?) {
            isAnimating = true
        }

    }
    /**
     * Big-mode heartbeat. It shrinks slightly and drifts down, then reverses, forever.
     */
    private lateinit var bigAvatarSlowAnimator: ValueAnimator
    /**
     * Small-mode heartbeat. It pulses between 1.0 and 1.1, restarting forever after a random
     * delay.
     */
    private lateinit var smallAvatarSlowAnimator: ValueAnimator
    /**
     * One short squash-and-back pulse, used only in big mode through startFastHeartBeat.
     */
    private lateinit var recvFaceFastAnimator: ValueAnimator
    /**
     * Both transition animators share one update listener and one elastic interpolator and differ
     * only in direction.
     */
    private lateinit var avatarSmallToBigAnimator : ValueAnimator
    private lateinit var avatarBigToSmallAnimator : ValueAnimator
    /**
     * True between the start and end of a select or deselect transition.
     */
    private var isAnimating = false
    /**
     * Spinner animator. Its update listener rotates the loading image and stops itself after 10 s.
     */
    lateinit var loadingAnimator: ValueAnimator

    /**
     * Called when the avatar is tapped in small mode. The big-mode tap goes to
     * avatarBigClickListener instead.
     */
    private var clickListener: View.OnClickListener? = null
    private var avatarBigClickListener: View.OnClickListener? = null
    /**
     * URL last passed to ImageLoader. loadAvatar skips a URL equal to this one, so repeated calls
     * do not reload the image.
     */
    private var lastAvatarUrl: String? = null
    lateinit var rootLayout : View
    lateinit var avatarView: SimpleDraweeView
    /**
     * Key for every LocationManager2, FriendManager and FaceManager lookup in this view. An empty
     * value disables refreshLocation and the friend-info fetch in select.
     */
    var uid: String = ""

    /**
     * Starts SMALL. Only select and deselect change it, and each acts only when the mode differs
     * from its target.
     */
    private var avatarShowType: AvatarShowType = AvatarShowType.SMALL
    private var heartBeatType:HeartBeatType = HeartBeatType.SLOW

    /**
     * Last non-empty address text. Its initial value stays on screen until a geocode result with a
     * province arrives.
     */
    private var addressText = "银河系"

    /**
     * Invoked with the friend's uid, not the address text, each time refreshAddressInfo runs in
     * big mode.
     */
    var onAddressUpdateListener: ((String) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initView(context)
    }


    /**
     * Returns null when LocationManager2 has no location for uid. Callers below read it again at
     * each use instead of keeping one copy.
     */
    private fun getFriendLocation() = LocationManager2.getFriendLocation(uid) // 用于查看我好友的位置信息

    /**
     * A value of 0 or below hides the badge without changing its text. Values 1 to 9 are shown as
     * digits and 10 or more as "9+", so 12 shows "9+". The badge is hidden in big mode even when
     * the count is positive.
     */
    var unreadNumber: Int = 0
        set(value) {
            field = value
            if (value > 0) {
                val unreadStr = if (value < 10) value.toString() else "9+"
                rootLayout.findViewById<TextView>(R.id.unread_note).text = unreadStr
            }
            rootLayout.findViewById<TextView>(R.id.unread_note).visibility = if (value > 0 && !isBigShowType()) View.VISIBLE else View.INVISIBLE
        }

    /**
     * Falls back to LocationType.INVALID when no location is stored. The two log lines only record
     * whether uid is still a friend.
     */
    private fun getLocationType(): LocationType {
        getFriendLocation()?.run {
            return this.getLocationType()
        }

        if (FriendManager.isFriend(uid)) {
            DaltaviaLog.debug(TAG, "have no friend location. but have this friend: $uid location type is invalid")
        } else {
            DaltaviaLog.debug(TAG, "have no friend location. but and have this friend: $uid.so not display this friend")
        }

        return LocationType.INVALID
    }

    /**
     * Built fresh from the stored location on each read, and null when there is none.
     */
    var latLng: LatLng?
        get() = if (getFriendLocation() == null) null else LatLng(getFriendLocation()!!.latitude, getFriendLocation()!!.longitude)
        private set(value) {}


    /**
     * BIG_SCALE (1.9) in big mode, SMALL_SCALE (1.0) otherwise. The heartbeats multiply their own
     * factors by this.
     */
    private fun getAvatarScaleByShowType() = if (avatarShowType == AvatarShowType.BIG) BIG_SCALE else SMALL_SCALE

    private fun getAvatarTranslateYByShowType() = if (avatarShowType == AvatarShowType.BIG) getAvatarTranslateYByBigMode() else ZERO_TRANSLATE_Y

    /**
     * The dimension resource marker_largen_translate, scaled by AutoUtils to the screen height. It
     * is the distance the avatar rises in big mode.
     */
    private fun getAvatarTranslateYByBigMode() = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(resources.getDimensionPixelSize(R.dimen.marker_largen_translate)).toFloat()

    /**
     * Inflates the layout into this view and wires every animator. The heartbeat and transition
     * listeners all write scale and translation to the same avatar_layout view.
     */
    private fun initView(context: Context) {
        val inflater = LayoutInflater.from(context)
        // With this view passed as root, inflate attaches the layout and returns this view, so
        // rootLayout is the marker itself.
        rootLayout = inflater.inflate(R.layout.view_friend_marker, this)
        // the avatar grows past the marker's bounds when selected and as it beats
        clipChildren = false
        com.zhy.autolayout.utils.AutoUtils.auto((rootLayout as ViewGroup).getChildAt(0), 3, 1)
        avatarView = rootLayout.findViewById(R.id.iv_avatar)
        // A tap goes to one of two listeners chosen by the current mode. Nothing happens if that
        // listener is not set.
        rootLayout.findViewById<SimpleDraweeView>(R.id.iv_avatar).setOnClickListener { _ ->
            when (avatarShowType) {
                AvatarShowType.SMALL -> {
                    clickListener?.onClick(this@FriendMarkerView)
                }
                AvatarShowType.BIG -> {
                    avatarBigClickListener?.onClick(this@FriendMarkerView)
                }
            }
        }
        // Shared by both transitions. Fraction 0 is the small look and fraction 1 is the big look:
        // scale up to BIG_SCALE, the avatar raised by the big-mode offset, and the backgrounds
        // faded through updateBackgroundAlpha.
        val floatAnimatorUpdateListener = ValueAnimator.AnimatorUpdateListener { animator ->
            val percent = animator.animatedValue as Float
            val scale = MathUtils.lerp(percent, 1.0f, BIG_SCALE)
            val offHeight = MathUtils.lerp(percent, 0.0f, getAvatarTranslateYByBigMode())
            val alpha = MathUtils.lerp(percent, 0.0f, 1.0f)

            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).scaleX = scale
            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).scaleY = scale
            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).translationY = -offHeight

            updateBackgroundAlpha(alpha)
        }

        // Elastic ease-out: output = 2^(-10t)·sin((t − 0.0875)·2π/0.35) + 1. At t = 0 this gives
        // −1 + 1 = 0. At t = 0.175 it peaks near 1.297, about 30% past the end value, then rings
        // down to within about 0.001 of 1 at t = 1.
        val TIME_INTERPOLATOR = TimeInterpolator { input ->
            val define_init_delta = 0.35f
            val define_init_begin = define_init_delta / 4

            val output = (2.0.pow(-10 * input.toDouble()) * sin((input - define_init_begin) * (2 * Math.PI) / define_init_delta) + 1).toFloat()
            output
        }
        avatarSmallToBigAnimator = ValueAnimator.ofFloat(0.0f,1f)
        avatarSmallToBigAnimator.addUpdateListener(floatAnimatorUpdateListener)
        // Running 1 to 0 with the same interpolator, the overshoot carries the fraction past 0 to
        // about −0.297 before it settles, so the shrink bounces too.
        avatarBigToSmallAnimator = ValueAnimator.ofFloat(1f,0.0f)
        avatarBigToSmallAnimator.addUpdateListener(floatAnimatorUpdateListener)
        avatarBigToSmallAnimator.interpolator = TIME_INTERPOLATOR
        avatarSmallToBigAnimator.interpolator = TIME_INTERPOLATOR
        avatarBigToSmallAnimator.addListener(animatorStateListener)
        avatarSmallToBigAnimator.addListener(animatorStateListener)
        avatarBigToSmallAnimator.duration = 500
        avatarSmallToBigAnimator.duration = 500

        // Reverses forever over 1600 ms each way. Its translation adds a small downward drift of
        // 4.17 design units, converted by the screen-to-design height ratio, to the big-mode lift,
        // so the avatar bobs around its raised position.
        bigAvatarSlowAnimator = ValueAnimator.ofFloat(0.0f, 1f)
        bigAvatarSlowAnimator.addUpdateListener { animator ->
            val percent = animator.animatedValue as Float
            val scale = MathUtils.lerp(percent, 1.0f, 0.96f)
            val translatY = ((MathUtils.lerp(percent, 0f, 4.17f) * com.zhy.autolayout.config.AutoLayoutConifg.getInstance().screenHeight / com.zhy.autolayout.config.AutoLayoutConifg.getInstance().designHeight) + -getAvatarTranslateYByShowType().toFloat()).toFloat()

            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).translationY = translatY
            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).scaleX = scale * getAvatarScaleByShowType()
            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).scaleY = scale * getAvatarScaleByShowType()
        }
        bigAvatarSlowAnimator.repeatMode = ValueAnimator.REVERSE
        bigAvatarSlowAnimator.repeatCount = ValueAnimator.INFINITE
        bigAvatarSlowAnimator.duration = 1600
        bigAvatarSlowAnimator.interpolator = AccelerateDecelerateInterpolator()


        // Keyframes 1 → 1.1 → 1 per 1400 ms cycle, restarting each time rather than reversing.
        smallAvatarSlowAnimator = ValueAnimator.ofFloat(1f, 1.1f, 1f)
        smallAvatarSlowAnimator.addUpdateListener { animator ->
            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).scaleX = animator.animatedValue as Float * getAvatarScaleByShowType()
            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).scaleY = animator.animatedValue as Float * getAvatarScaleByShowType()
        }
        smallAvatarSlowAnimator.duration = 1400
        smallAvatarSlowAnimator.interpolator = AccelerateInterpolator()
        smallAvatarSlowAnimator.repeatCount = ValueAnimator.INFINITE

        // A delay of 0 to 700 ms in 100 ms steps, chosen once per view, so markers on the map do
        // not pulse in unison. isStarted is already true during this delay, so startHeartBeat will
        // not start it twice.
        val rand = Random()
        val random = rand.nextInt(8) * 100
        smallAvatarSlowAnimator.startDelay = random.toLong()

        // Squashes to 0.94 wide and 0.90 tall and sinks by 1 to 10 design units over 200 ms, then
        // reverses once, for 400 ms in total.
        recvFaceFastAnimator = ValueAnimator.ofFloat(0f, 1f)
        recvFaceFastAnimator.addUpdateListener { animator ->
            val percent = animator.animatedValue as Float
            val scaleX = MathUtils.lerp(percent, 1.0f, 0.94f)
            val scaleY = MathUtils.lerp(percent, 1.0f, 0.90f)
            val translateY = MathUtils.lerp(percent, 1f, 10f)
            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).scaleX = scaleX * getAvatarScaleByShowType()
            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).scaleY = scaleY * getAvatarScaleByShowType()
            rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).translationY = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(translateY.toInt()) + -getAvatarTranslateYByShowType().toFloat()
        }

        recvFaceFastAnimator.repeatMode = ValueAnimator.REVERSE
        recvFaceFastAnimator.duration = 200
        recvFaceFastAnimator.repeatCount = 1
        recvFaceFastAnimator.interpolator = DecelerateInterpolator()
        recvFaceFastAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // Resets the avatar to the exact resting scale and offset of the current mode, then
            // returns to the slow heartbeat. Cancelling this animator also reaches this method,
            // since ValueAnimator calls onAnimationEnd after onAnimationCancel.
            override fun onAnimationEnd(animation: Animator?) {
                rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).scaleX = getAvatarScaleByShowType()
                rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).scaleY = getAvatarScaleByShowType()
                rootLayout.findViewById<FrameLayout>(R.id.avatar_layout).translationY = -getAvatarTranslateYByShowType()

                startLocationAnimation()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })

        // One full 360° turn per second, linear, repeating until stopLoading.
        loadingAnimator = ValueAnimator.ofFloat(0f, 1f)
        loadingAnimator.addUpdateListener(loadingUpdateListener)
        loadingAnimator.duration = 1000
        loadingAnimator.interpolator = LinearInterpolator()
        loadingAnimator.repeatCount = ValueAnimator.INFINITE
    }
    
    /**
     * Re-applies the avatar look, red point, heartbeat and top icons from the friend's current
     * location type.
     */
    fun refreshLocation(){
        if(!TextUtils.isEmpty(uid)){
            startLocationAnimation()
        }
    }
    
    /** Off screen the heartbeat stops; refreshLocation starts it again. */
    fun onOutOfScreen() = stopHeartBeat()

    /**
     * Cancels both slow heartbeats. The fast pulse is left to finish by itself.
     */
    fun stopHeartBeat() {
        bigAvatarSlowAnimator.cancel()
        smallAvatarSlowAnimator.cancel()
    }

    /**
     * Ignored in small mode.
     */
    fun startFastHeartBeat() {
        if (avatarShowType == AvatarShowType.BIG)
            startHeartBeat(HeartBeatType.FAST)
    }

    /**
     * Only acts in big mode. The state is switched first so the update methods and the shrink
     * animation read SMALL. The big-mode top icons are hidden at once because setTopIcon will not
     * touch them while the animation runs.
     */
    fun deselect() {
        if (avatarShowType == AvatarShowType.BIG) {
            DaltaviaLog.verbose(TAG, "unSelect Friend")
            avatarShowType = AvatarShowType.SMALL
            updateAvatarVisibility()
            updateRoseRedPoint()
            updateLocationInfo()
            avatarBigToSmallAnimator.start()
            findViewById<ImageView>(R.id.topOne).setVisibility(View.GONE)
            findViewById<ImageView>(R.id.topTwo).setVisibility(View.GONE)
            findViewById<ImageView>(R.id.topThree).setVisibility(View.GONE)
            stopLoading()
        }
    }

    /**
     * used to set display friend is selected
     */
    fun select() {
        // Only acts in small mode. The cached avatar URL is loaded first. When uid is set, fresh
        // friend info is fetched on the io scheduler and delivered on the main thread, and
        // loadAvatar then reloads only if the URL changed.
        if (avatarShowType == AvatarShowType.SMALL) {
            DaltaviaLog.verbose(TAG, "select Friend")
            avatarShowType = AvatarShowType.BIG
            updateAvatarVisibility()

            updateRoseRedPoint()

            avatarSmallToBigAnimator.start()

            findViewById<ImageView>(R.id.topOneSmall).setVisibility(View.GONE)
            updateLocationInfo()
            
            loadAvatar(FriendManager.getFriendAvatarUrl(uid))

            if(!TextUtils.isEmpty(uid)){
                FriendManager.fetchFriendInfo(uid)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ friend ->
                            loadAvatar((friend as UserInfo3).headImgUrl)
                        }, { e ->
                            DaltaviaLog.error(TAG, " update friend icon failed")
                            DaltaviaLog.logException(TAG, e)

                        })
            }
        }
    }

    fun isBigShowType(): Boolean {
        return avatarShowType == AvatarShowType.BIG
    }

    /**
     * Starts at most one animator and cancels the other two. In small mode a friend whose location
     * type is LAG gets no pulse. An animator that is already running or waiting out its start
     * delay is left alone and returns early.
     */
    private fun startHeartBeat(heartBeatType: HeartBeatType) {
        this.heartBeatType = heartBeatType

        if (heartBeatType == HeartBeatType.SLOW) {
            if (avatarShowType == AvatarShowType.BIG) {
                if (bigAvatarSlowAnimator.isRunning || bigAvatarSlowAnimator.isStarted) {
                    return
                }
                DaltaviaLog.debug(TAG, "startHeartBeatAnim uid  BIG = " + uid)
                bigAvatarSlowAnimator.start()
                cancelOtherBeats(bigAvatarSlowAnimator)
                return
            }
            if (avatarShowType == AvatarShowType.SMALL) {

                if (smallAvatarSlowAnimator.isRunning || smallAvatarSlowAnimator.isStarted) {
                    return
                }
                // This early return leaves the other animators running as they are.
                if (getFriendLocation()?.getLocationType() == LocationType.LAG) {
                    return
                }
                DaltaviaLog.debug(TAG, "startHeartBeatAnim uid  LAG = " + uid)

                smallAvatarSlowAnimator.start()
                cancelOtherBeats(smallAvatarSlowAnimator)
                return
            }
        } else if (heartBeatType == HeartBeatType.FAST) {
            if (recvFaceFastAnimator.isRunning || recvFaceFastAnimator.isStarted) {
                return
            }
            recvFaceFastAnimator.start()
            cancelOtherBeats(recvFaceFastAnimator)
            return
        }

    }

    /**
     * Cancelling a running fast pulse fires its end listener, which calls startLocationAnimation
     * and so startHeartBeat(SLOW) again. The started-check at the top of startHeartBeat ends that
     * loop.
     */
    private fun cancelOtherBeats(animator: ValueAnimator) {
        val animators = listOf(bigAvatarSlowAnimator, smallAvatarSlowAnimator, recvFaceFastAnimator)
        for (anim in animators) {
            if (animator != anim) {
                anim.cancel()
            }
        }
    }


    fun setOnAvatarBigClickListener(clickListener: View.OnClickListener) {
        this.avatarBigClickListener = clickListener
    }

    fun isUnreadNoteVisible(): Boolean {
        return rootLayout.findViewById<TextView>(R.id.unread_note).visibility == View.VISIBLE
    }

    fun setClickListener(clickListener: View.OnClickListener) {
        this.clickListener = clickListener
    }

    /**
     * Common step after a transition, after a fast pulse and on refreshLocation. It syncs the look
     * to the current mode and location type before picking the heartbeat.
     */
    private fun startLocationAnimation() {
        DaltaviaLog.verbose(TAG, "startAnimByLocationType")

        updateAvatarVisibility()
        updateRoseRedPoint()

        startHeartBeat(HeartBeatType.SLOW)

        updateTopIcons()
    }

    /**
     * 更新头像顶部标识
     */
    fun updateTopIcons(){
        // FaceManager returns three icon slots. Big mode fills all three icon views, while small
        // mode shows only the first slot in its own view.
        val topIcons = FaceManager.getFaceTopSlots(uid)
        if(isBigShowType()){
            val topOneIconV = findViewById<ImageView>(R.id.topOne)
            setTopIcon(topOneIconV,topIcons.first)
    
            val topTwoIconV = findViewById<ImageView>(R.id.topTwo)
            setTopIcon(topTwoIconV,topIcons.second)
    
            val topThreeIconV = findViewById<ImageView>(R.id.topThree)
            setTopIcon(topThreeIconV,topIcons.third)

        }else{
            val topOneSmallIconV = findViewById<ImageView>(R.id.topOneSmall)
            setTopIcon(topOneSmallIconV,topIcons.first)
        }

    }

    /**
     * A resource id above 0 is set on the view even during a transition, but shown or hidden only
     * when no transition is running. The end of the transition calls updateTopIcons again to apply
     * the visibility.
     */
    private fun setTopIcon(view : ImageView, resId : Int){
        if(resId > 0){
            view.setImageResource(resId)
            if (!isAnimating) {
                view.visibility = View.VISIBLE
            }
        }else{
            if (!isAnimating) {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Small mode: the avatar and the small background are at 0.5 alpha for a LAG friend and 1.0
     * otherwise, and the big background is hidden. Big mode: the avatar and big background are at
     * full alpha and the small background is hidden.
     */
    private fun updateAvatarVisibility() {
        if (!isBigShowType()) {
            if (getLocationType() == LocationType.LAG)
                rootLayout.findViewById<SimpleDraweeView>(R.id.iv_avatar).alpha = LAG_ALPHA
            else
                rootLayout.findViewById<SimpleDraweeView>(R.id.iv_avatar).alpha = 1.0f
        } else {
            rootLayout.findViewById<SimpleDraweeView>(R.id.iv_avatar).alpha = 1.0f
        }

        if (!isBigShowType()) {
            rootLayout.findViewById<View>(R.id.avatar_bg_big).visibility = View.INVISIBLE
        } else {
            rootLayout.findViewById<View>(R.id.avatar_bg_big).visibility = View.VISIBLE
            rootLayout.findViewById<View>(R.id.avatar_bg_big).alpha = 1.0f
        }
        if (!isBigShowType()) {
            rootLayout.findViewById<View>(R.id.avatar_bg_small).visibility = View.VISIBLE

            if (getLocationType() == LocationType.LAG)
                rootLayout.findViewById<View>(R.id.avatar_bg_small).alpha = LAG_ALPHA
            else
                rootLayout.findViewById<View>(R.id.avatar_bg_small).alpha = 1.0f
        } else {
            rootLayout.findViewById<View>(R.id.avatar_bg_small).visibility = View.INVISIBLE
        }
    }

    /**
     * Does nothing in big mode when the friend has no stored location. It first shows the cached
     * address, then may request a new one, and builds the "distance ∙ time" line from the current
     * location data.
     */
    fun updateLocationInfo() {
        DaltaviaLog.verbose(TAG, "updateLocInfo")

        if (isBigShowType()) {
            getFriendLocation()?.run {
                refreshAddressInfo()
                // A new request is sent only if there is none, the previous one is disposed, or
                // more than 10 s have passed since the last one.
                if(locationTask == null || locationTask!!.isDisposed || System.currentTimeMillis() - lastLocationRequestTime > 10 * 1000){
                    lastLocationRequestTime = System.currentTimeMillis()

                    // The uid is captured so a late result is dropped if this view has been
                    // rebound to another friend or the location is gone.
                    val tmpUid = uid
                    val friendLocation = LocationManager2.getFriendLocation(tmpUid)
                    locationTask = GeoAddressApi.fetchAddress(friendLocation!!.latitude.toString(), friendLocation.longitude.toString()).map { it.fromGeocodeResult() }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                        address: BaseLocation.Address2 ->
                        if (context != null && uid == tmpUid && getFriendLocation() != null) {
                            val isFuzzy = getFriendLocation()!!.isFuzzy

                            // An empty province leaves addressText unchanged. Without my own
                            // location or province, level 5 is used. Otherwise more matching parts
                            // give a smaller level: same district 3, same city 4, same province 5,
                            // different province 6.
                            val newAddressText = if(TextUtils.isEmpty(address.province)){
                               ""
                            } else if (LocationManager2.getMyLocation() == null || LocationManager2.currentAddress == null || TextUtils.isEmpty(LocationManager2.currentAddress!!.province)) {
                                LocationManager2.formatAddress(5, address, isFuzzy)
                            } else {
                                val myAddress = LocationManager2.currentAddress
                                if (myAddress!!.province == address.province) {
                                    if (myAddress.city == address.city) {
                                        if (myAddress.district == address.district) {
                                            LocationManager2.formatAddress(3, address, isFuzzy)
                                        } else {
                                            LocationManager2.formatAddress(4, address, isFuzzy)
                                        }
                                    } else {
                                        LocationManager2.formatAddress(5, address, isFuzzy)
                                    }
                                } else {
                                    LocationManager2.formatAddress(6, address, isFuzzy)
                                }
                            }

                            if(!TextUtils.isEmpty(newAddressText)){
                                addressText = newAddressText
                            }

                            refreshAddressInfo()

                        }

                    },{
                        e->
                        locationTask = null
                        DaltaviaLog.logException(TAG,e)
                    })
                }

                // time
                val newestTime = when {
                    // "now" is shown unless the time is set (neither MIN_VALUE nor 0), lies in the
                    // past and is at least 180 s old. For example, 200 s ago is formatted as
                    // time-ago, while 100 s ago or a future time shows "now". Robot uids always
                    // show "now".
                    getFriendLocation()!!.time != Long.MIN_VALUE && System.currentTimeMillis() > getFriendLocation()!!.time && (System.currentTimeMillis() - getFriendLocation()!!.time) / 1000 >= 180 && getFriendLocation()!!.time != 0L -> if (!RobotManager.isRobotUid(uid))
                        TimeFormatter.formatTimeAgo(context, getFriendLocation()!!.time)
                    else {
                        context.getString(R.string.friend_marker_loc_time_now)
                    }
                    else -> context.getString(R.string.friend_marker_loc_time_now)
                }

                // A fuzzy location hides the distance. Otherwise the distance from my location is
                // shown in meters below 1000, or in rounded kilometers: 2499 m gives 2 and 2500 m
                // gives 3. Without my location it shows "--" kilometers.
                val locStr = if (getFriendLocation()!!.isFuzzy) {
                    context.getString(R.string.fuzzy_location)
                } else {
                    val lat = getFriendLocation()!!.latitude
                    val lng = getFriendLocation()!!.longitude
                  if (LocationManager2.getMyLocation() != null) {
                        val distance = TencentLocationUtils.distanceBetween(LocationManager2.getMyLocation()!!.latitude, LocationManager2.getMyLocation()!!.longitude, lat,  lng)
                        if (distance >= 1000) LocationManager2.getContext().getString(R.string.distance_kilometer, Math.round(distance / 1000).toString()) else LocationManager2.getContext().getString(R.string.distance_meter, distance.toInt().toString())
                    } else {
                        LocationManager2.getContext().getString(R.string.distance_kilometer, "--")
                    }

                }
                findViewById<LinearLayout>(R.id.addressInfoLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.locStateTv).visibility = View.VISIBLE

                findViewById<TextView>(R.id.locStateTv).text = locStr +
                        " \u2219 " +
                        newestTime

            }

        } else {
            findViewById<LinearLayout>(R.id.addressInfoLayout).visibility = View.GONE
            findViewById<TextView>(R.id.addressTv).visibility = View.GONE
            findViewById<TextView>(R.id.locStateTv).visibility = View.GONE

        }
    }

    /**
     * Empty URLs and repeats of the last URL are ignored.
     */
    fun loadAvatar(urlStr : String?){
        if(!TextUtils.isEmpty(urlStr) && lastAvatarUrl != urlStr ){
            lastAvatarUrl = urlStr
            urlStr?.let {
                ImageLoader.loadImage(avatarView, it)
            }
        }
    }

    /**
     * An empty addressText changes nothing. Otherwise the text is always set, and the address
     * views are shown with the listener notified only in big mode.
     */
    private fun refreshAddressInfo(){
        if(!TextUtils.isEmpty(addressText)){
            if(isBigShowType()){
                findViewById<LinearLayout>(R.id.addressInfoLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.addressTv).visibility = View.VISIBLE
                onAddressUpdateListener?.invoke(uid)
            }else{
                findViewById<LinearLayout>(R.id.addressInfoLayout).visibility = View.GONE
                findViewById<TextView>(R.id.addressTv).visibility = View.GONE
            }

            findViewById<TextView>(R.id.addressTv).text = addressText
        }
    }

    private fun updateRoseRedPoint() {
        if (isBigShowType()) {
            rootLayout.findViewById<View>(R.id.locate_rose_red_point).visibility = View.VISIBLE
        } else {
            rootLayout.findViewById<View>(R.id.locate_rose_red_point).visibility = View.INVISIBLE
        }
    }

    /**
     * Besides spinning, it ends the spinner itself once loadingStartTime is set and more than
     * 10000 ms have passed.
     */
    private val loadingUpdateListener = ValueAnimator.AnimatorUpdateListener { valueAnimator ->
        if(valueAnimator != null){
            rootLayout.findViewById<ImageView>(R.id.location_loading).setRotation((valueAnimator.animatedValue as Float) * 360f)
        
            if(loadingStartTime > 0 && (System.currentTimeMillis() - loadingStartTime > 10000)){
                stopLoading()
            }
        }
    }

    /**
     * Has effect only while isLoading is true. It hides the spinner, detaches its update listener,
     * cancels it and clears the start time.
     */
    fun stopLoading(){
        if(isLoading){
            DaltaviaLog.error(TAG, "stopLoading")
            isLoading = false
            var v = rootLayout.findViewById<ImageView>(R.id.location_loading)
            v.visibility = View.INVISIBLE
            loadingAnimator.removeAllUpdateListeners()
            loadingAnimator.cancel()
            loadingStartTime = 0
        }
    }

    /**
     * Only views that are visible are faded. The big background and pink circle follow alpha,
     * while the small background gets the mirror value from MathUtils.lerp(alpha, 1.0f, 0.0f), so
     * one fades in as the other fades out.
     */
    private fun updateBackgroundAlpha(alpha: Float) {
        if (rootLayout.findViewById<View>(R.id.avatar_bg_big).visibility == View.VISIBLE)
            rootLayout.findViewById<View>(R.id.avatar_bg_big).alpha = alpha
        if (rootLayout.findViewById<View>(R.id.avatar_bg_small).visibility == View.VISIBLE)
            rootLayout.findViewById<View>(R.id.avatar_bg_small).alpha = MathUtils.lerp(alpha, 1.0f, 0.0f)
        if (rootLayout.findViewById<View>(R.id.bg_pink_circle).visibility == View.VISIBLE)
            rootLayout.findViewById<View>(R.id.bg_pink_circle).alpha = alpha
    }
}
