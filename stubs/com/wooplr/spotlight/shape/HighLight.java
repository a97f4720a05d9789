// Stand-in for the app's form of the Spotlight library (com.wooplr.spotlight), which no registry serves: one
// highlighted target, its shape (circle, rounded rect, or rect) and paddings, and the guide text that a line
// of lineHeight px leads to (up, or down with setLineDown), offset left or right; onlyHighLight shows no text.
package com.wooplr.spotlight.shape;

import android.graphics.Rect;

import com.wooplr.spotlight.target.ViewTarget;

public class HighLight {
    public enum Type { ARC_RECT, CIRCLE, ROUND_RECT }

    private final ViewTarget target;
    private boolean onlyHighLight;
    private Type type = Type.ROUND_RECT;
    private int lineHeight;
    private int radius = -1;
    private int roundCorner;
    private int gravityLeft = -1;
    private int gravityRight = -1;
    private boolean lineDown;
    private String headText;
    private final int[] padding = new int[4];

    public HighLight(ViewTarget target, boolean onlyHighLight) {
        this.target = target;
        this.onlyHighLight = onlyHighLight;
    }

    public ViewTarget getTarget() {
        return target;
    }

    public HighLight setType(Type type) {
        this.type = type;
        return this;
    }

    public Type getType() {
        return type;
    }

    public HighLight setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        return this;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public HighLight setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public HighLight setRoundConner(int roundCorner) {
        this.roundCorner = roundCorner;
        return this;
    }

    public int getRoundCorner() {
        return roundCorner;
    }

    /** Text starts this many px right of the line. */
    public HighLight setGravityLeft(int offset) {
        this.gravityLeft = offset;
        return this;
    }

    /** Text ends this many px left of the line. */
    public HighLight setGravityRight(int offset) {
        this.gravityRight = offset;
        return this;
    }

    public int getGravityLeft() {
        return gravityLeft;
    }

    public int getGravityRight() {
        return gravityRight;
    }

    public HighLight setLineDown(boolean lineDown) {
        this.lineDown = lineDown;
        return this;
    }

    public boolean isLineDown() {
        return lineDown;
    }

    public HighLight setHeadText(String headText) {
        this.headText = headText;
        return this;
    }

    public String getHeadText() {
        return headText;
    }

    public HighLight setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        return this;
    }

    public HighLight setOnlyHighLight(boolean onlyHighLight) {
        this.onlyHighLight = onlyHighLight;
        return this;
    }

    public boolean isOnlyHighLight() {
        return onlyHighLight;
    }

    /** The highlighted area on the screen: the target's bounds grown by the paddings. */
    public Rect getBounds() {
        Rect rect = target.getRect();
        return new Rect(rect.left - padding[0], rect.top - padding[1], rect.right + padding[2], rect.bottom + padding[3]);
    }

    /** The circle's radius: the one set, else half the larger side. */
    public int getRadius() {
        Rect rect = getBounds();
        return radius >= 0 ? radius : Math.max(rect.width(), rect.height()) / 2;
    }
}
