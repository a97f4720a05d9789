/*
 * Stand-in for the permission-guide SDK (pgsdk) of the renamed TMSDK, which cannot be had.
 */
package pelmelix.common.module.pgsdk;

/** Result of a permission request: per permission 0 granted, 1 asked, -1 denied. */
public interface RequestCallback {
    void onCallback(int[] permissions, int[] results);
}
