package QMF_PROTOCAL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.HashMap;
import java.util.Map;

/**
 * A heartbeat reply's "conf_info_rsp": config sections (name to packed WupAttributes bytes), the
 * scene flag and the cookies to send next time; the fields that ConfigUpdateTask takes.
 */
public final class mobile_get_config_rsp extends JceStruct {

    public mobile_get_config_rsp()
    {
    }

    public mobile_get_config_rsp(Map<String, byte[]> config, int sceneFlag, String cookies)
    {
        this.config = config;
        this.sceneFlag = sceneFlag;
        this.cookies = cookies;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        if (config != null)
        {
            pOs.write(config, 0);
        }
        pOs.write(sceneFlag, 1);
        if (cookies != null)
        {
            pOs.write(cookies, 2);
        }
    }

    static Map<String, byte[]> cache_config = new HashMap<String, byte[]>();

    static
    {
        cache_config.put("", new byte[1]);
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.config = (Map<String, byte[]>) pIs.read(cache_config, 0, false);
        this.sceneFlag = pIs.read(this.sceneFlag, 1, false);
        this.cookies = pIs.readString(2, false);
    }

    private static final long serialVersionUID = 1L;
    public Map<String, byte[]> config = null;
    public int sceneFlag = 0;
    public String cookies = "";

}
