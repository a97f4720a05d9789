/*
 * Carries the settings for one permission guide screen, assembled by the nested Builder and read
 * by StyleViewFactory through the public fields. The private constructor makes build() the only
 * way to get an instance. build() first checks that the fields the chosen style needs are set, and
 * throws IllegalArgumentException otherwise: TEXT needs guideText, IMAGE needs guideImages,
 * IMAGE_TEXT needs permissions, guideTexts and guideImages, and ANIMATION needs animType.
 */
package me.corer.permission.model;

import android.text.TextUtils;

import java.util.List;

public final class GuideConfig {
    /** 引导界面的样式 */
    public Style      style;
    /** 引导界面内容 */
    public String     guideText;
    /** 引导界面内容列表 */
    public List<String>  guideTexts;
    /** 引导界面图片 */
    public List<String>  guideImages;
    /** 权限 */
    public int[]      permissions;
    /** 动画类型 */
    public int        animType = -1;

    private GuideConfig() {}


    public static final class Builder {
        private Style      style;
        public String     guideText;
        public List<String>  guideTexts;
        public List<String>  guideImages;
        public int[] permissions;
        /**
         * -1 marks an unset animation type; build() rejects it only for ANIMATION.
         */
        public int   animType = -1;


        /**
         * The style is fixed here and has no setter, so passing null makes build() fail with the
         * style message.
         */
        public Builder(Style style) {
            this.style = style;
        }


        public Builder setGuideText(String guideText) {
            this.guideText = guideText;
            return this;
        }


        public Builder setGuideTexts(List<String> guideTexts) {
            this.guideTexts = guideTexts;
            return this;
        }


        public Builder setGuideImages(List<String> guideImages) {
            this.guideImages = guideImages;
            return this;
        }


        public Builder setPermissions(int[] permissions) {
            this.permissions = permissions;
            return this;
        }


        public Builder setAnimType(int animType) {
            this.animType = animType;
            return this;
        }


        /**
         * Checks run in the order shown and stop at the first gap, so for IMAGE_TEXT a missing
         * permissions array is reported before missing texts or images. Fields the style does not
         * need are copied as they are, possibly null.
         */
        public GuideConfig build() {
            if (style == Style.TEXT) {
                // TextUtils.isEmpty treats both null and a zero-length string as missing.
                if (TextUtils.isEmpty(guideText)) {
                    throw new IllegalArgumentException("forget to set guideStr?");
                }
            } else if (style == Style.IMAGE) {
                if (guideImages == null || guideImages.isEmpty()) {
                    throw new IllegalArgumentException("forget to set guideImageList?");
                }
            } else if (style == Style.IMAGE_TEXT) {
                if (permissions == null || permissions.length == 0) {
                    throw new IllegalArgumentException("forget to set permissions?");
                }
                if (guideTexts == null || guideTexts.isEmpty()) {
                    throw new IllegalArgumentException("forget to set guideStrList?");
                }
                if (guideImages == null || guideImages.isEmpty()) {
                    throw new IllegalArgumentException("forget to set guideImageList?");
                }
            } else if (style == Style.ANIMATION) {
                if (animType == -1) {
                    throw new IllegalArgumentException("forget to set animType?");
                }
            } else {
                throw new IllegalArgumentException("forget to set style?");
            }

            // The lists and the array are assigned by reference, so later changes the caller makes
            // to them show through in the built config.
            GuideConfig config = new GuideConfig();
            config.animType = animType;
            config.guideImages = guideImages;
            config.guideTexts = guideTexts;
            config.guideText = guideText;
            config.permissions = permissions;
            config.style = style;

            return config;
        }
    }
}
