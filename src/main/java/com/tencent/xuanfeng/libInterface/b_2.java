package com.tencent.xuanfeng.libInterface;

import android.content.Context;

/**
 * Download engine: a(Context, d) starts it, a(Context) drops it, a(e) adds a task, a(c_2) sets
 * the callback.
 */
public interface b_2 {
    void a(c_2 callback);

    boolean a(Context context, d config);

    boolean a(Context context);

    int a(e task);

    int a(String sourceUrl);

    void a(boolean enable);

    void b();

    void b(String url);

    void c();

    void c(String url);

    void d();

    void e();
}
