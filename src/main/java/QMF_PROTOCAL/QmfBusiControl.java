package QMF_PROTOCAL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/** Sent in a reply's Extra as "busiCompCtl": compFlag 1 means the BusiBuff is zipped, 2 gzipped. */
public final class QmfBusiControl extends JceStruct {

    public QmfBusiControl()
    {
    }

    public QmfBusiControl(int compFlag)
    {
        this.compFlag = compFlag;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(compFlag, 0);
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.compFlag = pIs.read(this.compFlag, 0, false);
    }

    private static final long serialVersionUID = 1L;
    public int compFlag = 0;

}
