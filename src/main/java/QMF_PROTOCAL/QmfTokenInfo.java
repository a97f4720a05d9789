package QMF_PROTOCAL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.HashMap;
import java.util.Map;

/** The access token of a request: its TokenType value, key bytes and extra keys. */
public final class QmfTokenInfo extends JceStruct {

    public QmfTokenInfo()
    {
    }

    public QmfTokenInfo(int Type, byte[] Key, Map<Integer, byte[]> ext_key)
    {
        this.Type = Type;
        this.Key = Key;
        this.ext_key = ext_key;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(Type, 0);
        if (Key != null)
        {
            pOs.write(Key, 1);
        }
        if (ext_key != null)
        {
            pOs.write(ext_key, 2);
        }
    }

    static byte[] cache_Key = new byte[1];
    static Map<Integer, byte[]> cache_ext_key = new HashMap<Integer, byte[]>();

    static
    {
        cache_ext_key.put(0, new byte[1]);
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.Type = pIs.read(this.Type, 0, false);
        this.Key = pIs.read(cache_Key, 1, false);
        this.ext_key = (Map<Integer, byte[]>) pIs.read(cache_ext_key, 2, false);
    }

    private static final long serialVersionUID = 1L;
    public int Type = 0;
    public byte[] Key = null;
    public Map<Integer, byte[]> ext_key = null;

}
