// Stand-in for the vendor location SDK's TencentLocationManager: locations come from Android's
// LocationManager (GPS and network providers, per the request), addresses from Android's Geocoder.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TencentLocationManager {
    public static final int STATUS_DISABLED = 0, STATUS_ENABLED = 1;
    /** requestLocationUpdates results. */
    public static final int OK = 0, ERROR_NO_PROVIDER = 1, ERROR_NO_PERMISSION = 2;

    private static TencentLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Map<TencentLocationListener, List<LocationListener>> registrations =
            new HashMap<TencentLocationListener, List<LocationListener>>();

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) instance = new TencentLocationManager(context);
        return instance;
    }

    public synchronized int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener, Looper looper) {
        removeUpdates(listener);
        List<String> providers = new ArrayList<String>();
        if (request.isAllowGPS() && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (providers.isEmpty()) return ERROR_NO_PROVIDER;
        List<LocationListener> wrappers = new ArrayList<LocationListener>();
        try {
            for (String provider : providers) {
                LocationListener wrapper = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(toTencentLocation(location, request), 0, "OK");
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        listener.onStatusUpdate(provider, STATUS_ENABLED, provider + " enabled");
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        listener.onStatusUpdate(provider, STATUS_DISABLED, provider + " disabled");
                    }
                };
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, wrapper, looper);
                wrappers.add(wrapper);
            }
        } catch (SecurityException e) {
            for (LocationListener wrapper : wrappers) locationManager.removeUpdates(wrapper);
            return ERROR_NO_PERMISSION;
        }
        registrations.put(listener, wrappers);
        if (request.isAllowCache()) {
            for (String provider : providers) {
                Location last = lastKnown(provider);
                if (last != null) {
                    listener.onLocationChanged(toTencentLocation(last, request), 0, "OK");
                    break;
                }
            }
        }
        return OK;
    }

    public synchronized void removeUpdates(TencentLocationListener listener) {
        List<LocationListener> wrappers = registrations.remove(listener);
        if (wrappers != null) {
            for (LocationListener wrapper : wrappers) locationManager.removeUpdates(wrapper);
        }
    }

    private Location lastKnown(String provider) {
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        }
    }

    private TencentLocation toTencentLocation(Location location, TencentLocationRequest request) {
        Address address = null;
        if (request.getRequestLevel() >= TencentLocationRequest.REQUEST_LEVEL_NAME && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) address = found.get(0);
            } catch (Exception ignored) {
                // no address: the fix is still delivered
            }
        }
        return new TencentLocation(new Location(location), address);
    }
}
