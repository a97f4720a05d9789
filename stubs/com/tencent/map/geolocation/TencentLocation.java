// Stand-in for the vendor location SDK's TencentLocation: a fix from Android's LocationManager, with the
// address parts that Android's Geocoder gives (when one is present). getExtra() holds the raw fix under
// "raw_gps"; a geocoded android.location.Address is in that fix's extras under "address".
package com.tencent.map.geolocation;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;

public final class TencentLocation {
    private final Location raw;
    private final Bundle extra = new Bundle();
    private final Address address;

    public TencentLocation(Location raw, Address address) {
        this.raw = raw;
        this.address = address;
        if (address != null) {
            Bundle extras = raw.getExtras() == null ? new Bundle() : raw.getExtras();
            extras.putParcelable("address", address);
            raw.setExtras(extras);
        }
        extra.putParcelable("raw_gps", raw);
    }

    public String getProvider() { return raw.getProvider(); }
    public double getLatitude() { return raw.getLatitude(); }
    public double getLongitude() { return raw.getLongitude(); }
    public double getAltitude() { return raw.getAltitude(); }
    public float getAccuracy() { return raw.getAccuracy(); }
    public float getSpeed() { return raw.getSpeed(); }
    public float getBearing() { return raw.getBearing(); }
    public long getTime() { return raw.getTime(); }
    public Bundle getExtra() { return extra; }
    public String getNation() { return address == null ? null : address.getCountryName(); }
    public String getProvince() { return address == null ? null : address.getAdminArea(); }
    public String getCity() { return address == null ? null : address.getLocality(); }
    public String getDistrict() { return address == null ? null : address.getSubLocality(); }
    public String getStreet() { return address == null ? null : address.getThoroughfare(); }

    @Override
    public String toString() {
        return "TencentLocation{" + getProvider() + " " + getLatitude() + "," + getLongitude() + " acc=" + getAccuracy()
                + " t=" + getTime() + " city=" + getCity() + "}";
    }
}
