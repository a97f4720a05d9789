/*
 * Builds the content view for a guide screen from a GuideConfig, inflating one layout per style
 * and filling it. The result is a pager of images, a pager of images with a title and permission
 * list, an animated image, or plain text.
 */
package me.corer.permission.view2;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import me.corer.permission.R;
import me.corer.permission.model.GuideConfig;
import me.corer.permission.model.Style;
import me.corer.permission.pager.GuidePagerAdapter;
import me.corer.permission.pager.ImagePagerAdapter;

/** 引导页样式View生成工厂 */
public final class StyleViewFactory {

    public static View createStyleView(Context context, GuideConfig guideConfig) {
        // The view stays null, and null is returned, when the style matches none of the branches.
        View view = null;
        Style style = guideConfig.style;
        if (style == Style.IMAGE) {
            // 图片样式
            view = LayoutInflater.from(context).inflate(R.layout.layout_style_image, null);
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
            viewPager.setAdapter(new ImagePagerAdapter(context, viewPager, guideConfig.guideImages));
        } else if (style == Style.IMAGE_TEXT) {
            // 图文样式
            view = LayoutInflater.from(context).inflate(R.layout.layout_style_image_text, null);
            TextView tittle = (TextView) view.findViewById(R.id.guide_tittle);
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
            // guideImages, guideTexts and permissions are all required here, and build() has
            // already checked that they are non-empty for this style.
            viewPager.setAdapter(new GuidePagerAdapter(context, viewPager, tittle, guideConfig.guideImages, guideConfig.guideTexts, guideConfig.permissions));
        } else if (style == Style.ANIMATION) {
            // 动画样式
            view = LayoutInflater.from(context).inflate(R.layout.layout_style_animation, null);
            // Always loads the same bundled mipmap; animType from the config is not read here.
            Glide.with(context).load(Integer.valueOf(R.mipmap.auto_boot_guide_sc)).into((ImageView) view.findViewById(R.id.img_anim));
        } else if (style == Style.TEXT) {
            // 文本样式
            view = LayoutInflater.from(context).inflate(R.layout.layout_style_text, null);
            TextView textView = (TextView) view.findViewById(R.id.guide_txt);
            textView.setText(guideConfig.guideText);
        }
        return view;
    }
}
