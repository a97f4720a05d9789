package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/** One address to speed-test, an item of WnsCmdGetTestSpeedIpListRsp. */
public final class WnsSpeedTestIpInfo extends JceStruct {

    public WnsSpeedTestIpInfo()
    {
    }

    public WnsSpeedTestIpInfo(int ip, short port, String domain)
    {
        this.ip = ip;
        this.port = port;
        this.domain = domain;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(ip, 0);
        pOs.write(port, 1);
        if (domain != null)
        {
            pOs.write(domain, 2);
        }
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.ip = pIs.read(this.ip, 0, false);
        this.port = pIs.read(this.port, 1, false);
        this.domain = pIs.readString(2, false);
    }

    private static final long serialVersionUID = 1L;
    public int ip = 0;
    public short port = 0;
    public String domain = "";

}
