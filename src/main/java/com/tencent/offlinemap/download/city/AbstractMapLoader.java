/*
 * Base type for map loaders; it only holds the checked exception they throw when loading a map
 * list fails.
 */
package com.tencent.offlinemap.download.city;

public abstract class AbstractMapLoader {

    /**
     * 加载失败抛出的异常
     */
    public static class LoadException extends Exception {

        public LoadException() {
        }

        public LoadException(String message, Throwable throwable) {
            super(message, throwable);
        }

    }

}
