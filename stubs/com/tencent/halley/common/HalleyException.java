// Stand-in for the Halley download SDK (com.tencent.halley), which can't be had: its checked exception.
package com.tencent.halley.common;

public class HalleyException extends Exception {
    public HalleyException(String message) {
        super(message);
    }
}
