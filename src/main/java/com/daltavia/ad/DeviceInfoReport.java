/*
 * Report event carrying device and app identifiers, which Gson writes under the key named in each
 * SerializedName. setEventType stores the enum's ordinal in the field serialized as "f", so
 * reordering EventType constants changes the values that get reported.
 */
package com.daltavia.ad;

import com.google.gson.annotations.SerializedName;
import com.daltavia.reportsdk.ReportEvent;

import java.util.Collection;

final class DeviceInfoReport extends ReportEvent {
    @SerializedName("a")
    public String fieldA;
    @SerializedName("b")
    public String fieldB;
    @SerializedName("c")
    public String fieldC;
    /**
     * The explicit zero matches the default every other primitive field here also starts with.
     */
    @SerializedName("e")
    public int fieldE = 0;
    @SerializedName("f")
    public int fieldF;
    @SerializedName("g")
    public int fieldG;
    @SerializedName("h")
    public String fieldH;
    @SerializedName("k")
    public long fieldK;
    @SerializedName("l")
    public long fieldL;
    @SerializedName("m")
    public String fieldM;
    @SerializedName("n")
    public String fieldN;
    @SerializedName("d")
    public int fieldD;
    @SerializedName("channel")
    public String channel;
    @SerializedName("product")
    public String product;
    @SerializedName("version_code")
    public int versionCode;
    @SerializedName("qimei")
    public String qimei;
    /**
     * Raw Collection, so Gson serializes its elements by their runtime types.
     */
    @SerializedName("imei_dk")
    public Collection imeiDk;
    @SerializedName("imsi")
    public String imsi;
    @SerializedName("imei")
    public String imei;
    @SerializedName("mac_address")
    public String macAddress;

    public final void setEventType(EventType eventType) {
        fieldF = eventType.ordinal();
    }
}
