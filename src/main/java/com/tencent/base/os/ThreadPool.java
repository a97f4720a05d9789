package com.tencent.base.os;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPool {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static Executor getExecutor() {
        return executor;
    }
}
