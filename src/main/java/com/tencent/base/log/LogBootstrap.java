/*
 * init has an empty body; calling it only triggers class initialization, which creates the
 * singleton.
 */
package com.tencent.base.log;

public final class LogBootstrap {
    private static final LogBootstrap instance = new LogBootstrap();

    public static void init() {
    }
}
