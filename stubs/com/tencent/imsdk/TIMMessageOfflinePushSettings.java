// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

import android.net.Uri;

/** How the receiver's offline push for one message reads and sounds. */
public class TIMMessageOfflinePushSettings {
    private boolean enabled = true;
    String descr;
    byte[] ext;
    AndroidSettings androidSettings;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setExt(byte[] ext) {
        this.ext = ext;
    }

    public void setAndroidSettings(AndroidSettings settings) {
        androidSettings = settings;
    }

    public enum NotifyMode {
        Normal, Custom
    }

    public static class AndroidSettings {
        String title;
        NotifyMode notifyMode = NotifyMode.Normal;
        Uri sound;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setNotifyMode(NotifyMode mode) {
            notifyMode = mode;
        }

        public void setSound(Uri sound) {
            this.sound = sound;
        }
    }

    public static class IOSSettings {
        boolean badgeEnabled;
        String sound;

        public void setBadgeEnabled(boolean enabled) {
            badgeEnabled = enabled;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }
    }
}
