/*
 * Stand-in for the permission-guide SDK (pgsdk) of the renamed TMSDK, which cannot be had.
 */
package pelmelix.common.module.pgsdk;

import java.util.ArrayList;

/** Shows a guide as a page of its own; the app goes on through the PageNextCallback. */
public interface PageCallback {
    void onShowText(int[] permissions, int source, String text, PageNextCallback callback);

    void onShowImage(int[] permissions, int source, ArrayList<String> titles, ArrayList<String> images, PageNextCallback callback);

    void onShowImageText(int[] permissions, int source, boolean enableTrust, ArrayList<String> titles, ArrayList<String> images, PageNextCallback callback);

    void onShowAnimation(int[] permissions, int source, int typeAnim, PageNextCallback callback);
}
