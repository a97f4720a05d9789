/*
 * Gives every callback of the implemented c_2 interface an empty body, so a subclass overrides
 * only the ones it needs. The six single-letter methods are final and always stay empty, while the
 * six on... methods can be overridden.
 */
package com.daltavia.mobile.qqdownload;

import com.tencent.halley.downloader.b_2;
import com.tencent.halley.downloader.c_2;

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
    public void onTaskStartedSubloop() {
    }

    @Override
    public void onTaskDetectedSubloop(b_2 task) {
    }

    @Override
    public void onTaskReceivedSubloop(b_2 task) {
    }

    @Override
    public void onTaskCompletedSubloop(b_2 task) {
    }

    @Override
    public void onTaskFailedSubloop(b_2 task) {
    }

    @Override
    public void onTaskCancelled(b_2 task) {
    }

}
