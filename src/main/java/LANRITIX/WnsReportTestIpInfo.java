/*
 * Reports results for one tested address across JCE tags 0 to 8: retCmd, ip, domain, port, a
 * nested WnsSpeedLatencyInfo, signal, apn, lbs and clientip. writeTo skips null strings and writes
 * latencyInfo at tag 4 unconditionally. readFrom requires tags 0, 4 and 6 and treats the rest as
 * optional, so input lacking any of those three makes decoding throw.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsReportTestIpInfo extends JceStruct {

    /**
     * Create a new WnsReportTestIpInfo.
     */
    public WnsReportTestIpInfo()
    {
    }

    /**
     * Create a new WnsReportTestIpInfo.
     */
    public WnsReportTestIpInfo(short retCmd, int ip, String domain, short port, WnsSpeedLatencyInfo latencyInfo, String signal, byte apn, String lbs, int clientip)
    {
        this.retCmd = retCmd;
        this.ip = ip;
        this.domain = domain;
        this.port = port;
        this.latencyInfo = latencyInfo;
        this.signal = signal;
        this.apn = apn;
        this.lbs = lbs;
        this.clientip = clientip;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(retCmd, 0);
        pOs.write(ip, 1);
        if (domain != null)
        {
            pOs.write(domain, 2);
        }
        pOs.write(port, 3);
        pOs.write(latencyInfo, 4);
        if (signal != null)
        {
            pOs.write(signal, 5);
        }
        pOs.write(apn, 6);
        if (lbs != null)
        {
            pOs.write(lbs, 7);
        }
        pOs.write(clientip, 8);
    }

    /**
     * Template created on the first readFrom and shared by all instances; it tells the stream to
     * decode tag 4 as a WnsSpeedLatencyInfo, whose own four tags are all required.
     */
    static WnsSpeedLatencyInfo defaultLatencyInfo;

    public final void readFrom(JceInputStream pIs)
    {
        // Required tag: the stream throws if retCmd is absent instead of keeping the default.
        this.retCmd = pIs.read(this.retCmd, 0, true);
        this.ip = pIs.read(this.ip, 1, false);
        this.domain = pIs.readString(2, false);
        this.port = pIs.read(this.port, 3, false);
        if (defaultLatencyInfo == null)
        {
            defaultLatencyInfo = new WnsSpeedLatencyInfo();
        }
        this.latencyInfo = (WnsSpeedLatencyInfo) pIs.read(defaultLatencyInfo, 4, true);
        this.signal = pIs.readString(5, false);
        // apn at tag 6 is required as well, while the strings on either side of it are optional.
        this.apn = pIs.read(this.apn, 6, true);
        this.lbs = pIs.readString(7, false);
        this.clientip = pIs.read(this.clientip, 8, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = 5402222696671754270L;
    public short retCmd = 0;
    public int ip = 0;
    public String domain = "";
    public short port = 0;
    public WnsSpeedLatencyInfo latencyInfo = null;
    public String signal = "";
    public byte apn = 0;
    public String lbs = "";
    public int clientip = 0;

}
