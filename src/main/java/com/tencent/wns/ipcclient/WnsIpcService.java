/*
 * Sets up the client from app info and then sends data and bind/unbind requests through the
 * inherited service host. In the main process, init installs activity lifecycle callbacks to track
 * foreground state, saves the client object to a file, starts three worker threads and starts the
 * service. In other processes it only validates and publishes the client. The send and register
 * methods read clientInfo, which init assigns only in its main-process branch, so init must run
 * first. In quick verification mode, or on bad arguments, they hand an error result straight to
 * the listener instead of sending.
 */
package com.tencent.wns.ipcclient;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.tencent.base.AppContext;
import com.tencent.base.log.LogBootstrap;
import com.tencent.base.os.WorkerThread;
import com.tencent.base.util.ProcessUtil;
import com.tencent.wns.args.BundleArgs.BindArgs;
import com.tencent.wns.args.BundleArgs.ResponseResult;
import com.tencent.wns.args.BundleArgs.TransferArgs;
import com.tencent.wns.args.BundleArgs.TransferResult;
import com.tencent.wns.args.BundleArgs.WnsResult;
import com.tencent.wns.args.Callbacks.DataCallback;
import com.tencent.wns.args.Callbacks.ResultCallback;
import com.tencent.wns.client.error.WnsErrorCodes;
import com.tencent.wns.client.inte.AppInfo;
import com.tencent.wns.client.inte.WnsListeners.AuthListener;
import com.tencent.wns.client.inte.WnsListeners.DataListener;
import com.tencent.wns.client.inte.WnsListeners.PushListener;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.logging.WnsClientLogger;
import com.tencent.wns.data.Client;
import com.tencent.wns.http.HttpCache;
import com.tencent.wns.http.HttpUtil;
import com.tencent.wns.report.ReportManager;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.util.CrashProtectUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;

public class WnsIpcService extends WnsServiceHost implements WnsService {
    /**
     * Last raw status recorded by an observer from addStatusListener and reported again on single
     * events; the initial 0 maps to Disconnected through toSdkStatus.
     */
    private int status = 0;

    @Override
    public final void setNetworkType(int networkType) {
        PendingCall call = pendingById.get(networkType);
        if (call != null) {
            call.setFinished(true);
        }
    }

    @Override
    public final void setBackgroundMode(boolean background) {
        if (!paused) {
            super.setBackground(background);
        }
    }

    @Override
    public final URL resolveUrl(String args) throws MalformedURLException {
        return HttpUtil.toUrl(args);
    }
    @Override
    public final void init(Application application, AppInfo info) {
        AppContext.init(application);
        if (ProcessUtil.isMainProcess(application)) {
            WnsClientLogger.debug("WnsClient", "init in main process");
            // Activity lifecycle callbacks exist only from API 14, so older devices skip
            // foreground tracking.
            if (Build.VERSION.SDK_INT >= 14) {
                paused = true;
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        // Reports the app as visible, passing whether the previous stop was a
                        // configuration change, then clears that flag so later starts are not
                        // marked.
                        onAppVisibilityChanged(true, stopped);
                        stopped = false;
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // A stop caused by a configuration change such as rotation is flagged, so
                        // this call and the following start can be told apart from a real trip to
                        // the background.
                        stopped = isChangingConfigs(activity);
                        onAppVisibilityChanged(false, stopped);
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
            }
            WnsClientLogger.debug("WnsClient", "appid=" + info.appId + ",appVersion="
                    + info.version
                    + ",channelId="
                    + info.channelId
                    + ",isQuickVerification="
                    + info.quickVerification
                    + ",whichDns="
                    + info.whichDns);
            // Login type is fixed at 7 whatever the app info holds.
            final Client client = new Client();
            client.setAppId(info.appId);
            client.setVersion(info.version);
            client.setChannelId(info.channelId);
            client.setLoginType(7);
            client.setQuickVerificationMode(info.quickVerification);
            client.setWhichDns(info.whichDns);
            // Throws IllegalArgumentException before anything is written or published, so a bad
            // version or channel id leaves no global client behind.
            validateClient(client);
            File sdcardDir = AppContext.getContext().getFilesDir();
            // The client is serialized with ObjectOutputStream; any failure is only printed and
            // init carries on.
            try {
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(sdcardDir.getAbsolutePath() + "wnsInfo.txt"));
                out.writeObject(client);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            WnsGlobal.setClient(client);

            long timeBegin = System.currentTimeMillis();
            // The report manager, clientInfo and WnsGlobal all share this same client object.
            ReportManager.getInstance().client = client;
            this.clientInfo = client;
            // Events, service calls and timeouts each run on their own thread with their own
            // callback.
            notifierThread = new WorkerThread("Wns.Event.Notifier", true, 10, messageCallback);
            postThread = new WorkerThread("Wns.Service.Invoker", true, 0, ignoreCallback);
            workerThread = new WorkerThread("Wns.Timeout.Monitor", true, 0, silentCallback);
            pendingCalls = new HashSet<>();
            // Registers serviceListener2 as an observer.
            addObserver(serviceListener2);
            closed = true;
            long timeEnd = System.currentTimeMillis();
            new StringBuilder("WnsServiceHost init cost=").append(timeEnd - timeBegin);
            LogBootstrap.init();
            String host = info.host;
            int port = info.port;
            // A null host is allowed; a host over 256 characters or a port outside 0 to 65535
            // throws before the service starts.
            if ((host != null && host.length() > 256) || port < 0 || port > 65535) {
                throw new IllegalArgumentException("host  or port is illegal , host = " + host + ", port=" + port);
            }
            // An empty or null host gives a null ip, which means no debug server; host "h" and
            // port 8080 give "h:8080".
            String ip = TextUtils.isEmpty(host) ? null : host + ":" + port;
            WnsClientLogger.info("WnsClient", "Set Debug Server => " + ip);
            this.debugIp = ip;
            // A short toast at the bottom right is shown only when a debug server is set.
            if (!TextUtils.isEmpty(debugIp)) {
                Toast toast = Toast.makeText(AppContext.getContext(), "正在使用测试环境", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.RIGHT | Gravity.BOTTOM, 0, 10);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
            // The debug ip is passed on as an extra parameter only when a connection already
            // exists.
            if (isConnected()) {
                setExtraParam("wns.debug.ip", ip);
            }
            if (!closed) {
                throw new IllegalStateException("call WnsService.initWnsWithAppInfo(...) to initialize wns first");
            }
            // Starts the service once the threads, observer and debug ip are in place.
            super.startService2();
        } else {
            // In other processes nothing else is set up here: no threads, no service start and no
            // clientInfo.
            WnsClientLogger.debug("WnsClient", "initAndStartWns appid=" + info.appId + ",appVersion="
                    + info.version
                    + ",channelId="
                    + info.channelId
                    + ",isQuickVerification="
                    + info.quickVerification
                    + ",whichDns="
                    + info.whichDns);
            final Client client = new Client();
            client.setAppId(info.appId);
            client.setVersion(info.version);
            client.setChannelId(info.channelId);
            client.setLoginType(7);
            client.setQuickVerificationMode(info.quickVerification);
            client.setWhichDns(info.whichDns);
            validateClient(client);
            WnsGlobal.setClient(client);
        }
    }

    /**
     * Version must be non-empty; channel id may be null. Version and any channel id must be at
     * most 256 characters and contain no underscore. For example, version "1_0" throws.
     */
    private static void validateClient(Client client) {
        if (TextUtils.isEmpty(client.getVersion())) {
            throw new IllegalArgumentException("app version is empty.");
        }
        if (null != client.getChannelId() && (client.getChannelId().length() > 256 || client.getChannelId().contains("_"))) {
            throw new IllegalArgumentException("app channelId len > 256 bytes or has disallowed characters : _ ");
        }
        if (null != client.getVersion() && client.getVersion().length() > 256 || client.getVersion().contains("_")) {
            throw new IllegalArgumentException("app version len > 256 bytes or has disallowed characters : _ ");
        }
    }

    /**
     * Maps raw status codes 0 to 3 to SDK states; any other code, such as 7, falls back to
     * Disconnected.
     */
    static WnsSDKStatus toSdkStatus(int wnsStatus) {
        switch (wnsStatus) {
            case 0:
                return WnsSDKStatus.Disconnected;
            case 1:
                return WnsSDKStatus.Connecting;
            case 2:
                return WnsSDKStatus.Connected;
            case 3:
                return WnsSDKStatus.NeedAuthWifi;
            default:
                return WnsSDKStatus.Disconnected;
        }
    }

    @Override
    public final long getSessionId() {
        return super.getSessionId();
    }

    @Override
    public final int sendData(final String command, int timeout, byte[] params, int httpType, final DataListener listener) {
        // Quick verification mode cannot send, so code 901 is returned at once.
        if (clientInfo.isQuickVerificationMode()) {
            TransferResult transferResult = new TransferResult();
            transferResult.setWnsCode(901);
            transferResult.setBizBuffer(WnsErrorCodes.errorBytes(transferResult.getWnsCode()));
            listener.onData(transferResult);
            return -1;
        }
        // Rejects with code 536 an empty command, commands that begin with "wnscloud" or "wnstest"
        // after trimming, commands over 256 characters, a negative timeout and a payload over
        // 524288 bytes; a null payload passes.
        if (TextUtils.isEmpty(command) || command.trim().startsWith("wnscloud") || command.trim().startsWith("wnstest") || command.length() > 256
                || timeout < 0 || (params != null && params.length > 524288)) {
            TransferResult transferResult = new TransferResult();
            transferResult.setWnsCode(536);
            transferResult.setBizBuffer(WnsErrorCodes.errorBytes(transferResult.getWnsCode()));
            listener.onData(transferResult);
            return -1;
        }
        TransferArgs args = new TransferArgs();
        args.setCommand(command);
        args.setTimeout(timeout);
        args.setBusiData(params);
        args.setHttpType(httpType);
        // When a context exists and the app is known to be in the foreground (background is
        // non-null and false), a biz code of 5 counts as a CrashProtectUtil failure and any other
        // code as a success. In the background or in an unknown state nothing is recorded. The
        // result is then forwarded.
        DataCallback callback = new DataCallback() {
            @Override
            public void onResult(TransferResult result) {
                if (AppContext.getContext() != null && background != null && !background) {
                    if (result.getBizCode() != 5 && result.getBizCode() != 5) {
                        CrashProtectUtil.recordSuccess();
                    } else {
                        CrashProtectUtil.recordFailure();
                    }
                }
                listener.onData(result);
            }
        };
        // The call waits 90 seconds on top of the request timeout; a 30000 ms timeout gives 120000
        // ms.
        long waitDuration = 90000L + args.getTimeout();
        // The request id is read only after execute and then stored in pendingById, so
        // setNetworkType can find the call by that id.
        PendingCall call = new PendingCall(5, args, callback, waitDuration);
        call.execute();
        int id = call.requestId;
        pendingById.put(id, call);
        return id;
    }

    @Override
    public final void registerPushListener(final String uid, final PushListener listener) {
        if (clientInfo.isQuickVerificationMode()) {
            if (listener != null) {
                ResponseResult responseResult = new ResponseResult();
                responseResult.setWnsCode(901);
                responseResult.setBizBuffer(WnsErrorCodes.errorBytes(responseResult.getWnsCode()));
                listener.onPush(responseResult);
            } else {
                throw new IllegalArgumentException("quick verification mode does not support the operation[bind]");
            }
        } else if (!TextUtils.isEmpty(uid) && uid.length() <= 256) {
            final BindArgs bindArgs = new BindArgs();
            bindArgs.setBind(true);
            bindArgs.setUid(uid);
            // With a null listener the bind is still sent, but no callback is attached.
            sendRequest(bindArgs, listener == null ? null : new ResultCallback(new ResponseResult()) {
                @Override
                public void onResult(WnsResult result) {
                    ResponseResult responseResult = (ResponseResult) result;
                    // A nonzero retryable code resends the same bind args once; the second result
                    // goes to the listener whatever its code, so there is never a second retry.
                    if (responseResult.getWnsCode() != 0 && WnsErrorCodes.needRetry(responseResult.getWnsCode())) {
                        sendRequest(bindArgs, new ResultCallback(new ResponseResult()) {

                            @Override
                            public void onResult(WnsResult result) {
                                ResponseResult inResponseResult = (ResponseResult) result;
                                listener.onPush(inResponseResult);
                            }

                        });
                        return;
                    }
                    listener.onPush(responseResult);
                }
            });
        } else {
            if (listener != null) {
                ResponseResult responseResult = new ResponseResult();
                responseResult.setWnsCode(536);
                responseResult.setBizBuffer(WnsErrorCodes.errorBytes(responseResult.getWnsCode()));
                listener.onPush(responseResult);
            } else {
                throw new IllegalArgumentException("args illegal, uid=" + uid);
            }
        }
    }

    @Override
    public final void registerAuthListener(final String uid, final AuthListener listener) {
        if (clientInfo.isQuickVerificationMode()) {
            if ((null != listener)) {
                ResponseResult responseResult = new ResponseResult();
                responseResult.setWnsCode(901);
                responseResult.setBizBuffer(WnsErrorCodes.errorBytes(responseResult.getWnsCode()));
                listener.onAuth(responseResult);
            } else {
                throw new IllegalArgumentException("quick verification mode does not support the operation[unbind]");
            }
        } else if (!TextUtils.isEmpty(uid) && uid.length() > 256) {
            if ((null != listener)) {
                ResponseResult responseResult = new ResponseResult();
                responseResult.setWnsCode(536);
                responseResult.setBizBuffer(WnsErrorCodes.errorBytes(responseResult.getWnsCode()));
                listener.onAuth(responseResult);
            } else {
                throw new IllegalArgumentException("args illegal, uid=" + uid);
            }
        } else {
            final BindArgs bindArgs = new BindArgs();
            bindArgs.setBind(false);
            bindArgs.setUid(uid);
            sendRequest(bindArgs, listener == null ? null : new ResultCallback(new ResponseResult()) {

                @Override
                public void onResult(WnsResult result) {
                    ResponseResult responseResult = (ResponseResult) result;
                    // One retry on a retryable nonzero code, and the second result is delivered
                    // whatever its code.
                    if (responseResult.getWnsCode() != 0 && WnsErrorCodes.needRetry(responseResult.getWnsCode())) {
                        sendRequest(bindArgs, new ResultCallback(new ResponseResult()) {

                            @Override
                            public void onResult(WnsResult result) {
                                ResponseResult inResponseResult = (ResponseResult) result;
                                listener.onAuth(inResponseResult);
                            }

                        });
                        return;
                    }
                    listener.onAuth(responseResult);
                }
            });
        }
    }

    @Override
    public void addStatusListener(final StatusListener listener) {
        if (null != listener) {
            addObserver(new WnsObserver() {
                @Override
                public void onSingleEvent(int what) {
                    // Only single event 580 is reported: the last recorded status as the old state
                    // and NeedAuthWifi as the new one.
                    if (what != 580)
                        return;
                    listener.onStatusChanged(toSdkStatus(status), WnsSDKStatus.NeedAuthWifi);
                }

                @Override
                public void onStatusChanged(int oldStatus, int status) {
                    listener.onStatusChanged(toSdkStatus(oldStatus), toSdkStatus(status));
                    // The new raw status is saved so a later single event can report it as the old
                    // state.
                    WnsIpcService.this.status = status;
                }

                @Override
                public void onConfigUpdated(Map<String, Map<String, Object>> configs) {
                    // The URL block and allow lists in the HttpCache singleton are replaced only
                    // when their keys are present; a null map or missing keys keep the current
                    // lists.
                    HttpCache cache = HttpCache.getInstance();
                    if (configs != null && configs.containsKey("CLOUD_WNSURL_BLKLIST"))
                        cache.urlBlackList = configs.get("CLOUD_WNSURL_BLKLIST");
                    if (configs != null && configs.containsKey("CLOUD_WNSURL_WITLIST"))
                        cache.urlWhiteList = configs.get("CLOUD_WNSURL_WITLIST");
                }

                @Override
                public void onOtherEvent(Message msg) {
                }
            });
        }
    }
}
