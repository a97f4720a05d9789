package QMF_PROTOCAL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/** The client build that sends the request: channel, app version, platform (2) and SDK version. */
public final class UserAgent extends JceStruct {

    public UserAgent()
    {
    }

    public final void writeTo(JceOutputStream pOs)
    {
        if (channel != null)
        {
            pOs.write(channel, 0);
        }
        if (version != null)
        {
            pOs.write(version, 1);
        }
        pOs.write(platform, 2);
        if (sdk_version != null)
        {
            pOs.write(sdk_version, 3);
        }
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.channel = pIs.readString(0, false);
        this.version = pIs.readString(1, false);
        this.platform = pIs.read(this.platform, 2, false);
        this.sdk_version = pIs.readString(3, false);
    }

    private static final long serialVersionUID = 1L;
    public String channel = "";
    public String version = "";
    public int platform = 0;
    public String sdk_version = "";

}
