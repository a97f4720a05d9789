// Stand-in for the Halley download SDK (com.tencent.halley, names as the app calls them): a task's listener.
// The *Subloop methods and onTaskCancelled (after a pause) run on the download thread; a(), a(t), b(t), c(t),
// d(t), e(t) are their main-thread counterparts (started, size known, bytes received, completed, failed, paused).
package com.tencent.halley.downloader;

public interface c_2 {
    void a();

    void a(b_2 task);

    void b(b_2 task);

    void c(b_2 task);

    void d(b_2 task);

    void e(b_2 task);

    void onTaskStartedSubloop();

    void onTaskDetectedSubloop(b_2 task);

    void onTaskReceivedSubloop(b_2 task);

    void onTaskCompletedSubloop(b_2 task);

    void onTaskFailedSubloop(b_2 task);

    void onTaskCancelled(b_2 task);
}
