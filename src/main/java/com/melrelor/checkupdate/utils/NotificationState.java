/*
 * Process-wide holder for the notification manager and builder, which MustUpdateActivity fills in
 * when it posts its network-failure notification.
 */
package com.melrelor.checkupdate.utils;

import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;

/**
 * 名称: 记录notificationManager
 */
public class NotificationState {

    public String TAG = NotificationState.class.getSimpleName();
    public NotificationManager notificationManager;
    public NotificationCompat.Builder builder;
    /**
     * 静态内部类，延迟初始化
     */
    private static final class InstanceHolder {
        /**
         * Created when getInstance first touches the holder class; class initialization guarantees
         * this happens once.
         */
        private static NotificationState instance = new NotificationState();
    }

    /**
     * Private Constructor
     */
    private NotificationState() {}

    /**
     * Get a instance of this class
     * @return NotificationState
     */
    public static NotificationState getInstance() {
        return InstanceHolder.instance;
    }


}
