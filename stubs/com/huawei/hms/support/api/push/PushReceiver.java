// Stand-in for the Huawei HMS push SDK (com.huawei.hms.support.api.push.PushReceiver): the base of the app's
// push message receiver (see PushEventReceiver), with the kinds of notification events.
package com.huawei.hms.support.api.push;

public class PushReceiver extends PushEventReceiver {
    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }
}
