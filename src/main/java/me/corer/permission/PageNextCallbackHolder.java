/*
 * Holds one page-next callback in a public static field, so any code in the process can read what
 * setPageNextCallback last stored.
 */
package me.corer.permission;

import pelmelix.common.module.pgsdk.PageNextCallback;

public final class PageNextCallbackHolder {
    public static PageNextCallback pageNextCallback;


    public static void setPageNextCallback(PageNextCallback pageNextCallback) {
        PageNextCallbackHolder.pageNextCallback = pageNextCallback;
    }
}
