/*
 * Callbacks a map surface renderer provides for lifecycle, GL frame drawing and touch handling.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import javax.microedition.khronos.opengles.GL10;

public interface MapSurfaceRenderer {
    boolean isReady();

    void onResume();

    void onDestroy();

    void onDraw(GL10 gl);

    boolean onTouch(float x, float y);
}
