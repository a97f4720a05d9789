/*
 * Stand-in for the renamed TMSDK's context: it keeps what the app hands in at init (the
 * application, its SDK config and the system calls the SDK may make through the app).
 */
package pelmelix.commonWifi;

import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.List;

public final class PELMELIXContext {
    private static Application application;
    private static HashMap<String, String> config;
    private static SystemInterfaceDelegate delegate;

    public interface SystemInterfaceDelegate {
        void notify(int id, Notification notification);

        List<PackageInfo> getInstalledPackages(int flags);
    }

    private PELMELIXContext() {
    }

    public static boolean init(Application app, ITMSApplicaionConfig applicationConfig, SystemInterfaceDelegate systemDelegate) {
        application = app;
        config = applicationConfig.config(new HashMap<String, String>());
        delegate = systemDelegate;
        return true;
    }
}
