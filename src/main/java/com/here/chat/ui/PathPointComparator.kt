/*
 * Orders path points by ascending time, so applyPath draws them chronologically.
 */
package com.here.chat.ui

import com.here.chat.common.hereapi.bean.PathInfo

class PathPointComparator : Comparator<PathInfo.PathPoint> {
    override fun compare(o: PathInfo.PathPoint, o1: PathInfo.PathPoint): Int {
        return compareValues(o.time, o1.time);
    }
}
