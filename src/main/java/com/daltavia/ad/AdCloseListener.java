/*
 * No-argument close callback that the splash builder passes to its fragment.
 */
package com.daltavia.ad;

public interface AdCloseListener {
    void onClose();
}
