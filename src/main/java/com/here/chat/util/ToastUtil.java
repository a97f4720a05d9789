/*
 * Shows toasts built from text, string resources, format strings or a custom view, through one
 * shared Toast that is cancelled before each new one appears. Placement and style live in static
 * fields that persist across calls: gravity, offsets, text and background colors, and a weakly
 * held custom view. showToast applies all of them at display time. setYOffset changes the
 * placement, and reset restores every default.
 */
package com.here.chat.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.here.chat.R;
import com.here.chat.common.support.StartupGate;

import java.lang.ref.WeakReference;

/**
 * Toast工具类
 */
public final class ToastUtil {

    private static Toast toast = null;
    private static int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private static int xOffset = 0;
    /**
     * 64 dp converted to pixels and rounded; at a density of 2 this gives 128.5, truncated to 128.
     * It needs StartupGate's context to exist when the class loads.
     */
    private static int yOffset = (int) (64 * StartupGate.getInstance().context.getResources().getDisplayMetrics().density + 0.5);

    // 0x12000000 表示未设置颜色，-1 表示未设置背景资源
    private static int backgroundColor = 0x12000000;
    private static int backgroundResId = -1;
    private static int textColor = 0x12000000;
    /**
     * Held weakly, so a view nobody else references can be collected, and showToast then falls
     * back to a text toast.
     */
    private static WeakReference<View> customViewRef = null;

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 设置Y轴偏移量
     *
     * @param yOffset Y轴偏移量
     */
    public static void setYOffset(final int yOffset) {
        // Setting any y offset also switches to top-centered placement and clears the x offset.
        ToastUtil.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ToastUtil.xOffset = 0;
        ToastUtil.yOffset = yOffset;
    }

    public static void reset() {
        ToastUtil.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        ToastUtil.xOffset = 0;
        ToastUtil.yOffset = (int) (64 * StartupGate.getInstance().context.getResources().getDisplayMetrics().density + 0.5);

        ToastUtil.backgroundColor = 0x12000000;
        ToastUtil.backgroundResId = -1;
        ToastUtil.textColor = 0x12000000;
        ToastUtil.customViewRef = null;
    }

    public static void postShareFailToast() {
        // Posting lets this be called from any thread, since the toast is shown from the main
        // looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showResourceText(R.string.screenshot_share_fail);
            }
        });
    }

    /**
     * 显示Toast
     * 长度：<code>android.widget.Toast.LENGTH_SHORT</code>
     *
     * @param stringRes 字符串资源编号
     */
    public static void showStringRes(@StringRes int stringRes) {
        ToastUtil.showResourceText(stringRes);
    }

    /**
     * 短段显示Toast
     * 长度：<code>android.widget.Toast.LENGTH_SHORT</code>
     *
     * @param format 字符串格式
     * @param args   可变参数
     */
    public static void showShort(final String format, final Object... args) {
        // A literal percent sign in format must be written as %% because the text always goes
        // through String.format.
        ToastUtil.showFormatted(format, Toast.LENGTH_SHORT, args);
    }

    /**
     * 长时间显示Toast
     * 长度：<code>android.widget.Toast.LENGTH_LONG</code>
     *
     * @param format 字符串格式
     * @param args   可变参数
     */
    public static void showLong(final String format, final Object... args) {
        ToastUtil.showFormatted(format, Toast.LENGTH_LONG, args);
    }

    public static void showInflatedToast() {
        LayoutInflater inflater = (LayoutInflater) StartupGate.getInstance().context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView layout = (TextView) inflater.inflate(R.layout.toast_fail, null);
        layout.setText(R.string.update_remark_failed);
        // customViewRef stays set after this toast is shown, so later toasts of any kind reuse
        // this view until reset or another custom view replaces it.
        customViewRef = new WeakReference<>(layout);
        // The empty text is ignored, because the custom view takes precedence in showToast.
        ToastUtil.showToast("", Toast.LENGTH_SHORT);
    }

    public static void showView(@NonNull View view) {
        // A null view clears the custom view, and the call then shows an empty text toast.
        customViewRef = view == null ? null : new WeakReference<>(view);
        ToastUtil.showToast("", Toast.LENGTH_LONG);
    }

    static void showResourceText(@StringRes final int stringRes) {
        ToastUtil.showToast(StartupGate.getInstance().context.getResources().getText(stringRes).toString(), Toast.LENGTH_SHORT);
    }

    /**
     * 字符串格式化显示Toast
     *
     * @param format   字符串格式
     * @param duration 显示长度
     * @param args     可变参数
     */
    private static void showFormatted(final String format, final int duration, final Object... args) {
        ToastUtil.showToast(String.format(format, args), duration);
    }

    private static void showToast(final CharSequence text, final int duration) {
        final Context context = StartupGate.getInstance().context;
        boolean custom = false;

        if (ToastUtil.toast != null) {
            // Cancelling the previous toast makes a new call replace it immediately instead of
            // queuing behind it.
            ToastUtil.toast.cancel();
            ToastUtil.toast = null;
        }

        if (ToastUtil.customViewRef != null) {
            View layout = ToastUtil.customViewRef.get();
            if (layout != null) {
                // The custom path is taken only if the weak reference still holds a view.
                custom = true;

                ToastUtil.toast = new Toast(context);
                ToastUtil.toast.setView(layout);
                ToastUtil.toast.setDuration(duration);
            }
        }

        if (!custom) {
            if (ToastUtil.textColor != 0x12000000) {
                SpannableString spanText = new SpannableString(text);
                ForegroundColorSpan fcs = new ForegroundColorSpan(ToastUtil.textColor);
                // The color span covers the whole text, from 0 to its length.
                spanText.setSpan(fcs, 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ToastUtil.toast = Toast.makeText(context, spanText, duration);
            } else {
                ToastUtil.toast = Toast.makeText(context, text, duration);
            }
        }

        View view = ToastUtil.toast.getView();
        // A background resource takes priority over a background color; with neither set, the
        // toast keeps its default background.
        if (ToastUtil.backgroundResId != -1) {
            view.setBackgroundResource(ToastUtil.backgroundResId);
        } else if (ToastUtil.backgroundColor != 0x12000000) {
            view.setBackgroundColor(ToastUtil.backgroundColor);
        }

        // Applied to every toast, so the current static placement holds until setYOffset or reset
        // changes it.
        ToastUtil.toast.setGravity(ToastUtil.gravity, ToastUtil.xOffset, ToastUtil.yOffset);

        ToastUtil.toast.show();
    }
}
