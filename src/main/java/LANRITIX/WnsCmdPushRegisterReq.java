/*
 * Encodes a push-registration request of thirteen fields at JCE tags 0 to 12: identity bytes and
 * strings, the onoff and dnd flags with dnd_begin and dnd_end, onoff_flag, a scene number and
 * several further strings. writeTo always writes the boolean and numeric fields and skips any null
 * array or string. readFrom reads every tag as optional, in the same order.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCmdPushRegisterReq extends JceStruct {

    /**
     * Create a new WnsCmdPushRegisterReq.
     */
    public WnsCmdPushRegisterReq()
    {
    }

    /**
     * Create a new WnsCmdPushRegisterReq.
     */
    public WnsCmdPushRegisterReq(byte[] UID, byte[] devicetoken, boolean onoff, boolean dnd, short dnd_begin, short dnd_end, String sUID, int onoff_flag, String Wp8Uri, short scene, String push_template, String mi_regid, String huawei_token)
    {
        this.UID = UID;
        this.devicetoken = devicetoken;
        this.onoff = onoff;
        this.dnd = dnd;
        this.dnd_begin = dnd_begin;
        this.dnd_end = dnd_end;
        this.sUID = sUID;
        this.onoff_flag = onoff_flag;
        this.Wp8Uri = Wp8Uri;
        this.scene = scene;
        this.push_template = push_template;
        this.mi_regid = mi_regid;
        this.huawei_token = huawei_token;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        if (UID != null)
        {
            pOs.write(UID, 0);
        }
        if (devicetoken != null)
        {
            pOs.write(devicetoken, 1);
        }
        pOs.write(onoff, 2);
        pOs.write(dnd, 3);
        pOs.write(dnd_begin, 4);
        pOs.write(dnd_end, 5);
        if (sUID != null)
        {
            pOs.write(sUID, 6);
        }
        pOs.write(onoff_flag, 7);
        if (Wp8Uri != null)
        {
            pOs.write(Wp8Uri, 8);
        }
        pOs.write(scene, 9);
        if (push_template != null)
        {
            pOs.write(push_template, 10);
        }
        if (mi_regid != null)
        {
            pOs.write(mi_regid, 11);
        }
        if (huawei_token != null)
        {
            pOs.write(huawei_token, 12);
        }
    }

    /**
     * Byte-array templates for tags 0 and 1 are filled in static initializers when the class loads
     * rather than lazily, so readFrom needs no null check before it uses them.
     */
    static byte[] cache_UID;

    static
    {
        cache_UID = new byte[1];
        cache_UID[0] = 0;
    }

    static byte[] cache_devicetoken;

    static
    {
        cache_devicetoken = new byte[1];
        cache_devicetoken[0] = 0;
    }

    public final void readFrom(JceInputStream pIs)
    {
        // The casts turn the stream's generic result back into byte[]; the template only sets the
        // type to decode.
        this.UID = (byte[]) pIs.read(cache_UID, 0, false);
        this.devicetoken = (byte[]) pIs.read(cache_devicetoken, 1, false);
        // Primitive reads pass the field itself as the default, so an absent tag keeps the value
        // the field already holds.
        this.onoff = pIs.read(this.onoff, 2, false);
        this.dnd = pIs.read(this.dnd, 3, false);
        this.dnd_begin = pIs.read(this.dnd_begin, 4, false);
        this.dnd_end = pIs.read(this.dnd_end, 5, false);
        this.sUID = pIs.readString(6, false);
        this.onoff_flag = pIs.read(this.onoff_flag, 7, false);
        this.Wp8Uri = pIs.readString(8, false);
        this.scene = pIs.read(this.scene, 9, false);
        this.push_template = pIs.readString(10, false);
        this.mi_regid = pIs.readString(11, false);
        this.huawei_token = pIs.readString(12, false);
    }

    /**
     * The field initializers are what a no-argument instance writes. onoff and dnd start true and
     * onoff_flag starts at 1, and writeTo emits them unconditionally, so those values reach the
     * stream unless changed.
     */
    public byte[] UID = null;
    public byte[] devicetoken = null;
    public boolean onoff = true;
    public boolean dnd = true;
    public short dnd_begin = 0;
    public short dnd_end = 0;
    public String sUID = "";
    public int onoff_flag = 1;
    public String Wp8Uri = "";
    public short scene = 0;
    public String push_template = "";
    public String mi_regid = "";
    public String huawei_token = "";

}
