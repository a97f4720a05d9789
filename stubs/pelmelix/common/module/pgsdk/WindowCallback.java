/*
 * Stand-in for the permission-guide SDK (pgsdk) of the renamed TMSDK, which cannot be had.
 */
package pelmelix.common.module.pgsdk;

import java.util.ArrayList;

/** Shows a guide in a floating window over the settings screen. */
public interface WindowCallback {
    void onShowText(int[] permissions, int source, boolean enableOverlay, String text);

    void onShowImage(int[] permissions, int source, boolean enableOverlay, ArrayList<String> titles, ArrayList<String> images);

    void onShowImageText(int[] permissions, int source, boolean enableOverlay, boolean enableTrust, ArrayList<String> titles, ArrayList<String> images);

    void onShowAnimation(int[] permissions, int source, boolean enableOverlay, int typeAnim);

    void onDismissWindow();
}
