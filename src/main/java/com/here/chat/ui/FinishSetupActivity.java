/*
 * Plays a short success animation, then moves on to AddFriendActivity. onStart builds staggered
 * pop-in animations for the hook, firework and dot icons, fades the whole layout out, and posts
 * the navigation on hookIcon for 3 s later. onStop removes that post, so a stopped screen does not
 * navigate. Because all of this happens in onStart, returning to the screen replays it.
 */
package com.here.chat.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.here.chat.R;

public class FinishSetupActivity extends BaseActivity {

    private ImageView hookIcon, hookShadowIcon;

    private ImageView fireworksBlueIcon, fireworksYellowIcon, fireworksRedIcon;

    private ImageView bluePointIcon;

    private RelativeLayout allViewsLayout;

    /**
     * Posted on hookIcon and removed there in onStop.
     */
    private final Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(FinishSetupActivity.this, AddFriendActivity.class));
            finish();
        }
    };

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_finish_steup);
        //设置状态栏透明
        setTransparentStatusBar();

        hookIcon = findViewById(R.id.finish_hook);
        hookShadowIcon = findViewById(R.id.finish_hook_shadow);

        fireworksBlueIcon = findViewById(R.id.fireworks_blue);
        fireworksYellowIcon = findViewById(R.id.fireworks_yellow);
        fireworksRedIcon = findViewById(R.id.fireworks_red);

        bluePointIcon = findViewById(R.id.blue_point);

        allViewsLayout = findViewById(R.id.all_views_layout);
    }

    /**
     * Sets alpha to 0 right away so the view stays hidden during any start delay. The animators
     * named rotation* animate alpha (with acceleration) and scaleX/scaleY (elastic), all over 1000
     * ms.
     */
    private AnimatorSet createFadeAnimator(View view) {
        view.setAlpha(0);

        AnimatorSet animSetExit = new AnimatorSet();
        animSetExit.setDuration(1000);

        ObjectAnimator rotation = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        rotation.setInterpolator(new AccelerateInterpolator());
        ObjectAnimator rotationX = ObjectAnimator.ofFloat(view, "scaleX", 0.0f, 1.0f);
        rotationX.setInterpolator(new ElasticInterpolator());
        ObjectAnimator rotationY = ObjectAnimator.ofFloat(view, "scaleY", 0.0f, 1.0f);
        rotationY.setInterpolator(new ElasticInterpolator());
        animSetExit.play(rotation).with(rotationX).with(rotationY);
        return animSetExit;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Timeline: the hook and its shadow start at 0 ms, blue at 350, yellow at 450, red at 550
        // and the dot at 660, each lasting 1000 ms, so the last ends at 1660. The layout fade runs
        // from 1800 to 2800 ms, and navigation at 3000 ms follows it.
        AnimatorSet hookSet = createFadeAnimator(hookIcon);
        AnimatorSet hookShadowSet = createFadeAnimator(hookShadowIcon);
        AnimatorSet fireworksBlue = createFadeAnimator(fireworksBlueIcon);
        fireworksBlue.setStartDelay(350);

        AnimatorSet fireworksYellow = createFadeAnimator(fireworksYellowIcon);
        fireworksYellow.setStartDelay(450);

        AnimatorSet fireworksRed = createFadeAnimator(fireworksRedIcon);
        fireworksRed.setStartDelay(550);

        AnimatorSet bluePoint = createFadeAnimator(bluePointIcon);
        bluePoint.setStartDelay(660);

        ObjectAnimator allViewAlphaSetExit = ObjectAnimator.ofFloat(allViewsLayout, "alpha", 1.0f, 0.0f);
        allViewAlphaSetExit.setDuration(1000);
        allViewAlphaSetExit.setInterpolator(new AccelerateInterpolator());
        allViewAlphaSetExit.setStartDelay(1800);

        AnimatorSet set = new AnimatorSet();
        set.play(hookSet).with(hookShadowSet).with(fireworksBlue).with(fireworksYellow).with(fireworksRed).with(bluePoint).with(allViewAlphaSetExit);
        set.start();
        hookIcon.postDelayed(navigateRunnable, 3000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without this, the posted runnable would start AddFriendActivity even after the screen
        // has stopped.
        hookIcon.removeCallbacks(navigateRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * f(t) = 2^(-10t) * sin((t - p/4) * 2π / p) + 1 with p = 0.2. It gives f(0) = 0, overshoots to
     * 1.5 at t = 0.1 and settles near 0.999 at t = 1, so the icons bounce past full size before
     * coming to rest.
     */
    final class ElasticInterpolator implements Interpolator {
        private float mPeriod = 0.2f;

        public ElasticInterpolator() {
        }

        @Override
        public float getInterpolation(float input) {
            return (float) ((float) Math.pow(2.0, -10 * input) * Math.sin((input - mPeriod / 4) * (2 * Math.PI) / mPeriod) + 1);
        }
    }
}
