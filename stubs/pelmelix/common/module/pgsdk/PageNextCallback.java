/*
 * Stand-in for the permission-guide SDK (pgsdk) of the renamed TMSDK, which cannot be had.
 */
package pelmelix.common.module.pgsdk;

/** Goes on to the next step of a guide once its page is read. */
public interface PageNextCallback {
    void onCallback();
}
