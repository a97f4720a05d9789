/*
 * Stand-in for the permission-guide SDK (pgsdk) of the renamed TMSDK, which cannot be had.
 */
package pelmelix.common.module.pgsdk;

/** Told which adapter solutions this device has once they are pulled. */
public interface UpdateListener {
    void onCallback(int[] permissions, int[] solutions);
}
