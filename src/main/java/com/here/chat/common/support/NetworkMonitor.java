/*
 * Turns system connectivity broadcasts into callbacks for three kinds of listeners, held by a
 * single process-wide instance. After register(), networkReceiver handles each connectivity
 * broadcast in two steps. First it reports availability to the ConnectedListener and
 * ConnectionListener lists. Then it compares the newly read NetworkUtils type with
 * currentNetworkType and fires at most one from-to callback on transitionListener, which forwards
 * it to every NetworkStateListener. currentNetworkType is the only state kept between broadcasts;
 * all three listener lists are copy-on-write, so a listener may be added or removed while a
 * notification loop is running.
 */
package com.here.chat.common.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.daltavia.utils.DaltaviaLog;
import com.daltavia.utils.NetworkUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {
  private static final String tag = NetworkMonitor.class.getSimpleName();
  /**
   * Network type seen on the previous broadcast, used as the "from" side of a transition. It
   * starts null, so the first broadcast fires no transition callback and only records the type.
   */
  public NetworkUtils.NetworkType currentNetworkType;

  /**
   * Receives onConnected only when a broadcast reports connectivity and NetworkUtils also judges
   * the network usable.
   */
  private List<ConnectedListener> connectedListeners
      = new CopyOnWriteArrayList<ConnectedListener>();
  /**
   * Receives true or false on every connectivity broadcast, following the same usability test as
   * connectedListeners.
   */
  private List<ConnectionListener> connectionListeners
      = new CopyOnWriteArrayList<ConnectionListener>();
  /**
   * Targets of the six from-to callbacks relayed by transitionListener.
   */
  private List<NetworkStateListener> networkListeners
      = new CopyOnWriteArrayList<NetworkStateListener>();
  //跳转状态监听器
  private NetworkStateListener transitionListener = new NetworkStateListener() {
    // Each callback here logs the transition and then calls the same method on every entry of
    // networkListeners, in the order they were added.
    @Override
    public void onWifiToNone() {
      DaltaviaLog.verbose(tag, "onWifi2None");
      for (NetworkStateListener item : networkListeners) {
        item.onWifiToNone();
      }
    }

    @Override
    public void onWifiToMobile() {
      DaltaviaLog.verbose(tag, "onWifi2Mobile");
      for (NetworkStateListener item : networkListeners) {
        item.onWifiToMobile();
      }
    }

    @Override
    public void onNoneToWifi() {
      DaltaviaLog.verbose(tag, "onNone2Wifi");
      for (NetworkStateListener item : networkListeners) {
        item.onNoneToWifi();
      }
    }

    @Override
    public void onNoneToMobile() {
      DaltaviaLog.verbose(tag, "onNone2Mobile");
      for (NetworkStateListener item : networkListeners) {
        item.onNoneToMobile();
      }
    }

    @Override
    public void onMobileToWifi() {
      DaltaviaLog.verbose(tag, "onMobile2Wifi");
      for (NetworkStateListener item : networkListeners) {
        item.onMobileToWifi();
      }
    }

    @Override
    public void onMobileToNone() {
      DaltaviaLog.verbose(tag, "onMobile2None");
      for (NetworkStateListener item : networkListeners) {
        item.onMobileToNone();
      }
    }
  };
  /**
   * Registered by register() with the application context. Broadcasts usually arrive on the main
   * thread, so listener callbacks run there and should return quickly.
   */
  public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      DaltaviaLog.verbose(tag, "mNetworkReceiver onReceive");
      if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        // A missing EXTRA_NO_CONNECTIVITY extra counts as false, meaning connected. The usability
        // check below still has the final say.
        boolean noConnectivity =
            intent.getExtras().getBoolean(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        // Outcomes: connected and usable sends onConnected plus true; connected but unusable sends
        // false; no connectivity sends false. Null entries are skipped because the add methods
        // accept null once.
        if (!noConnectivity) {
          // 当且仅当检测到网络可用的时候才通知连接成功
          if (NetworkUtils.isNetworkUseable(context)) {
            for (ConnectedListener listener : connectedListeners) {
              if (listener != null) {
                listener.onConnected();
              }
            }
            for (ConnectionListener listener : connectionListeners) {
              if (listener != null) {
                listener.onConnectionChanged(true);
              }
            }
          } else {
            for (ConnectionListener listener : connectionListeners) {
              if (listener != null) {
                listener.onConnectionChanged(false);
              }
            }
          }
        } else {
          for (ConnectionListener listener : connectionListeners) {
            if (listener != null) {
              listener.onConnectionChanged(false);
            }
          }
        }
        //分析由none-->2G/3G/4G-->Wifi
        if (transitionListener != null) {
          // The type is read fresh from the system rather than from the intent extras.
          NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);
          // An unchanged type fires nothing. Changes between mobile generations, such as MOBILE3G
          // to MOBILE4G, match no inner branch and fire nothing either. In every case
          // currentNetworkType is overwritten afterwards, so the next broadcast compares against
          // this one.
          if (currentNetworkType != networkType) {
            if (currentNetworkType == NetworkUtils.NetworkType.NONE) {
              //none2Mobile
              if (networkType == NetworkUtils.NetworkType.MOBILE2G
                  || networkType == NetworkUtils.NetworkType.MOBILE3G
                  || networkType == NetworkUtils.NetworkType.MOBILE4G) {
                transitionListener.onNoneToMobile();
              }
              //none2Wifi
              else if (networkType == NetworkUtils.NetworkType.WIFI) {
                transitionListener.onNoneToWifi();
              }
            } else if (currentNetworkType == NetworkUtils.NetworkType.MOBILE2G
                || currentNetworkType == NetworkUtils.NetworkType.MOBILE3G
                || currentNetworkType == NetworkUtils.NetworkType.MOBILE4G) {
              //mobile2None
              if (networkType == NetworkUtils.NetworkType.NONE) {
                transitionListener.onMobileToNone();
              }
              //mobile2Wifi
              else if (networkType == NetworkUtils.NetworkType.WIFI) {
                transitionListener.onMobileToWifi();
              }
            } else if (currentNetworkType == NetworkUtils.NetworkType.WIFI) {
              //wifi2None
              if (networkType == NetworkUtils.NetworkType.NONE) {
                transitionListener.onWifiToNone();
              }
              //wifi2Mobile
              else if (networkType == NetworkUtils.NetworkType.MOBILE2G
                  || networkType == NetworkUtils.NetworkType.MOBILE3G
                  || networkType == NetworkUtils.NetworkType.MOBILE4G) {
                transitionListener.onWifiToMobile();
              }
            }
          }
          //收尾，更新当前网络状态
          currentNetworkType = networkType;
        }
      }
    }
  };

  /**
   * Private so that getInstance() is the only way to obtain the monitor.
   */
  private NetworkMonitor() {
  }

  /**
   * Starts listening for connectivity changes (once).
   */
  public final synchronized void register(Context context) {
    // The registered flag, checked under the object lock, keeps repeated calls from registering
    // the receiver more than once. There is no matching unregister, so the receiver stays
    // registered for the life of the process.
    if (!registered) {
      registered = true;
      context.getApplicationContext().registerReceiver(networkReceiver,
          new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
  }

  private boolean registered;

  /**
   * The holder idiom builds the instance lazily, on first call, and the class loader makes that
   * creation thread-safe.
   */
  public static NetworkMonitor getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * 添加网络连接成功监听
   */
  public final synchronized void addConnectedListener(ConnectedListener listener) {
    // The check and the add run under one lock, so a listener is stored at most once even when two
    // threads add it concurrently.
    if (!connectedListeners.contains(listener)) {
      connectedListeners.add(listener);
    }
  }

  /**
   * 添加网络连接监听
   */
  public final synchronized void addConnectionListener(ConnectionListener listener) {
    if (!connectionListeners.contains(listener)) {
      connectionListeners.add(listener);
    }
  }

  /***
   * 移除网络连接监听
   */
  public final void removeConnectionListener(ConnectionListener listener) {
    // Needs no lock because the copy-on-write list is thread-safe. Removing an absent listener
    // does nothing.
    connectionListeners.remove(listener);
  }

  /**
   * 移除网络连接成功监听
   */
  public final void removeConnectedListener(ConnectedListener listener) {
    connectedListeners.remove(listener);
  }

  /**
   * 连接监听
   */
  public interface ConnectionListener {

    /**
     * 连接状态变化
     */
    void onConnectionChanged(Boolean connected);
  }

  /**
   * 连接成功监听
   */
  public interface ConnectedListener {
    /**
     * 连接成功
     */
    void onConnected();
  }

  /**
   * 自定义网络变化监听
   */
  public interface NetworkStateListener {
    /**
     * WIFI到none
     */
    void onWifiToNone();

    /**
     * WIFI到Mobile
     */
    void onWifiToMobile();

    /**
     * none到WIFI
     */
    void onNoneToWifi();

    /**
     * none到Mobile
     */
    void onNoneToMobile();

    /**
     * Mobile到WIFI
     */
    void onMobileToWifi();

    /**
     * Mobile到none
     */
    void onMobileToNone();
  }

  /**
   * Loaded only when getInstance() first runs.
   */
  private static final class InstanceHolder {
    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private InstanceHolder() {
    }

  }
}
