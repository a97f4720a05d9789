// Stand-in for the vendor map SDK's offline-map helper: moves a city's data files into place and tells the
// map to drop what it drew from the old ones (this stand-in map keeps no tile cache, so it only redraws).
package com.tencent.tencentmap.offlinemap;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class OfflineMapHelper {
    private OfflineMapHelper() {}

    public static void clearMapCache(TencentMap map) {
        // nothing cached by the stand-in map
    }

    public static void clearMapCacheAndRender(TencentMap map) {
        clearMapCache(map);
        if (map != null) map.getMapView().postInvalidate();
    }

    /**
     * Moves from to to: an existing target is first set aside as tmp (and put back if the move fails).
     * Returns whether the file is in place.
     */
    public static boolean renameOfflineFile(TencentMap map, String from, String to, String tmp) {
        File source = new File(from), target = new File(to), aside = new File(tmp);
        aside.delete();
        boolean hadTarget = target.exists() && target.renameTo(aside);
        boolean moved = source.renameTo(target) || copy(source, target);
        if (moved) {
            source.delete();
        } else if (hadTarget) {
            aside.renameTo(target);
        }
        return moved;
    }

    private static boolean copy(File from, File to) {
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            to.delete();
            return false;
        }
    }
}
