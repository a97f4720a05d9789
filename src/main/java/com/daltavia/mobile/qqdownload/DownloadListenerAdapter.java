package com.daltavia.mobile.qqdownload;

import com.tencent.halley.downloader.b_2;
import com.tencent.halley.downloader.c_2;

/**
 * No-op implementation of the downloader listener. Callbacks marked final cannot be overridden;
 * only the non-final ones can be replaced by subclasses.
 */
public class DownloadListenerAdapter implements c_2 {

    @Override
    public final void a() {
    }

    @Override
    public final void a(b_2 task) {
    }

    @Override
    public final void b(b_2 task) {
    }

    @Override
    public final void c(b_2 task) {
    }

    @Override
    public final void d(b_2 task) {
    }

    @Override
    public final void e(b_2 task) {
    }

    @Override
    public void b() {
    }

    @Override
    public void f(b_2 task) {
    }

    @Override
    public void g(b_2 task) {
    }

    @Override
    public void h(b_2 task) {
    }

    @Override
    public void i(b_2 task) {
    }

    @Override
    public void j(b_2 task) {
    }

}
