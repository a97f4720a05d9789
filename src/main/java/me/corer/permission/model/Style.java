/*
 * Names the four guide styles; each one picks a layout in StyleViewFactory.
 */
package me.corer.permission.model;

/** 权限引导界面的样式 */
public enum Style {
    TEXT,
    IMAGE,
    IMAGE_TEXT,
    ANIMATION;

}
