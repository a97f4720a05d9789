package QMF_PROTOCAL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/** Sent with each heartbeat as "conf_info_req": asks for the config sections newer than the cookies. */
public final class mobile_get_config_req extends JceStruct {

    public mobile_get_config_req()
    {
    }

    public mobile_get_config_req(int appid, byte scene, String cookies)
    {
        this.appid = appid;
        this.scene = scene;
        this.cookies = cookies;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(appid, 0);
        pOs.write(scene, 1);
        if (cookies != null)
        {
            pOs.write(cookies, 2);
        }
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.appid = pIs.read(this.appid, 0, false);
        this.scene = pIs.read(this.scene, 1, false);
        this.cookies = pIs.readString(2, false);
    }

    private static final long serialVersionUID = 1L;
    public int appid = 0;
    public byte scene = 0;
    public String cookies = "";

}
