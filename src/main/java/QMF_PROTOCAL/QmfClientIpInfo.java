package QMF_PROTOCAL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/** The client's address as it sees it: IP type, port, IPv4 and IPv6 bytes. */
public final class QmfClientIpInfo extends JceStruct {

    public QmfClientIpInfo()
    {
    }

    public QmfClientIpInfo(byte IpType, short ClientPort, int ClientIpv4, byte[] ClientIpv6)
    {
        this.IpType = IpType;
        this.ClientPort = ClientPort;
        this.ClientIpv4 = ClientIpv4;
        this.ClientIpv6 = ClientIpv6;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(IpType, 0);
        pOs.write(ClientPort, 1);
        pOs.write(ClientIpv4, 2);
        if (ClientIpv6 != null)
        {
            pOs.write(ClientIpv6, 3);
        }
    }

    static byte[] cache_ClientIpv6 = new byte[1];

    public final void readFrom(JceInputStream pIs)
    {
        this.IpType = pIs.read(this.IpType, 0, false);
        this.ClientPort = pIs.read(this.ClientPort, 1, false);
        this.ClientIpv4 = pIs.read(this.ClientIpv4, 2, false);
        this.ClientIpv6 = pIs.read(cache_ClientIpv6, 3, false);
    }

    private static final long serialVersionUID = 1L;
    public byte IpType = 0;
    public short ClientPort = 0;
    public int ClientIpv4 = 0;
    public byte[] ClientIpv6 = null;

}
