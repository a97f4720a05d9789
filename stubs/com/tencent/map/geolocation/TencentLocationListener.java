// Stand-in for the vendor location SDK's TencentLocationListener.
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    /** error 0 means a valid fix. */
    void onLocationChanged(TencentLocation location, int error, String reason);

    /** name is the provider ("gps" / "network"); status is one of TencentLocationManager.STATUS_*. */
    void onStatusUpdate(String name, int status, String desc);
}
