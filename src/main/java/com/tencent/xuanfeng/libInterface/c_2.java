package com.tencent.xuanfeng.libInterface;

/**
 * Engine callback: progress in 1/10000 with speed in bytes per second, and the final status code.
 */
public interface c_2 {
    void a(int taskId, int progress, int speed);

    void a(int taskId, int status);
}
