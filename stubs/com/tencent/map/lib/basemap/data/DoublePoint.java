// Stand-in for the vendor map library's DoublePoint (an x/y pair in doubles).
package com.tencent.map.lib.basemap.data;

public class DoublePoint {
    public double x;
    public double y;

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
