/*
 * Turns Observable notifications that carry an android Message into calls to abstract hooks,
 * chosen by msg.what. Code 6 goes to onStatusChanged with arg1 and arg2, code 9 to onSingleEvent
 * with arg1, code 1 to onConfigUpdated with a map from the message bundle, and codes with no case
 * to onOtherEvent. The other listed codes call no hook. Data that is not a Message is logged and
 * dropped.
 */
package com.tencent.wns.ipcclient;

import android.os.Message;

import com.tencent.wns.log.BaseLogger;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class WnsObserver
        implements Observer {
    @Override
    public void update(Observable observable, Object data)
    {
        // Stays null when the message has no bundle, so onConfigUpdated can receive null.
        Map<String, Map<String, Object>> configs = null;
        long uin = 0L;
        if ((data == null) || (!(data instanceof Message))) {
            BaseLogger.log(4, "WnsObserver", "recv notify  data invalid " + data, null);
            return;
        }
        Message msg = (Message)data;
        // The bundle's class loader is set before any value is read, so serializable and
        // parcelable values load with this class's loader.
        if (msg.peekData() != null) {
            msg.peekData().setClassLoader(getClass().getClassLoader());
        }
        switch(msg.what) {
            case 5:
                String flag = msg.peekData() != null ? msg.peekData().getString("event.extra") : null;
                int enable = msg.arg1;

                break;
            case 7:
                Long oldSec = msg.peekData() != null ? msg.peekData().getLong("event.extra") : Long.valueOf(0L);
                int newSec = msg.arg1;
                String token = msg.peekData() != null ? msg.peekData().getString("event.extra2") : null;

                break;
            case 8:
                int sec = msg.arg1;
                Long nsec = msg.peekData() != null ? msg.peekData().getLong("event.extra") : Long.valueOf(uin);

                break;
            case 9:
                int code = msg.arg1;
                String message = msg.peekData() != null ? msg.peekData().getString("event.extra") : null;
                // The raw code in arg1 is the argument; WnsIpcService acts only on 580.
                onSingleEvent(msg.arg1);

                break;
            case 11:
                int index = msg.arg1;
                String net = msg.peekData() != null ? msg.peekData().getString("event.extra") : null;
                String isp = msg.peekData() != null ? msg.peekData().getString("event.extra2") : null;

                break;
            case 13:
                Long s = msg.peekData() != null ? msg.peekData().getLong("event.extra") : Long.valueOf(uin);
                int ns = msg.arg1;

                break;
            case 6:
                // arg1 holds the old raw status and arg2 the new one.
                onStatusChanged(msg.arg1, msg.arg2);

                break;
            case 14:
                break;
            case 10:
                uin = msg.peekData() != null ? msg.peekData().getLong("event.extra") : 0L;

                break;
            case 1:
                if (msg.peekData() != null)
                    configs = (Map<String, Map<String, Object>>) msg.peekData().getSerializable("event.extra");
                onConfigUpdated(configs);
                break;
            case 4:
                break;
            default:
                // Only codes with no case of their own reach here; listed codes such as 4 and 14
                // do not.
                onOtherEvent(msg);
                break;

        }
    }

    public abstract void onStatusChanged(int oldStatus, int status);

    public abstract void onSingleEvent(int code);

    public abstract void onOtherEvent(Message msg);

    public abstract void onConfigUpdated(Map<String, Map<String, Object>> configs);
}
