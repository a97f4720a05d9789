package com.tencent.base.util;

/** A value created on the first get() and shared afterwards. */
public abstract class Singleton<T> {
    private volatile T instance;

    protected abstract Object create();

    @SuppressWarnings("unchecked")
    public final T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) instance = (T) create();
            }
        }
        return instance;
    }
}
