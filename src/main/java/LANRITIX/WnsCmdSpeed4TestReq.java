/*
 * Bundles two lists for JCE encoding: WnsIpInfo entries at tag 0 and WnsReportTestIpInfo reports
 * at tag 1. writeTo omits whichever list is null. readFrom decodes each tag as optional against a
 * shared template list whose single element gives the entry type.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class WnsCmdSpeed4TestReq extends JceStruct {

    /**
     * Create a new WnsCmdSpeed4TestReq.
     */
    public WnsCmdSpeed4TestReq()
    {
    }

    /**
     * Create a new WnsCmdSpeed4TestReq.
     */
    public WnsCmdSpeed4TestReq(ArrayList<WnsIpInfo> speed4test, ArrayList<WnsReportTestIpInfo> test_ip_info)
    {
        this.speed4test = speed4test;
        this.test_ip_info = test_ip_info;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        if (speed4test != null)
        {
            pOs.write(speed4test, 0);
        }
        if (test_ip_info != null)
        {
            pOs.write(test_ip_info, 1);
        }
    }

    /**
     * Both template lists are built on the first readFrom with one default element each and are
     * reused by all instances afterward.
     */
    static ArrayList<WnsIpInfo> defaultSpeed4test;

    static ArrayList<WnsReportTestIpInfo> defaultTestIpInfo;

    public final void readFrom(JceInputStream pIs)
    {
        if (defaultSpeed4test == null)
        {
            defaultSpeed4test = new ArrayList<WnsIpInfo>();
            {
                WnsIpInfo info = new WnsIpInfo();
                defaultSpeed4test.add(info);
            }
        }
        this.speed4test = (ArrayList<WnsIpInfo>) pIs.read(defaultSpeed4test, 0, false);
        if (defaultTestIpInfo == null)
        {
            defaultTestIpInfo = new ArrayList<WnsReportTestIpInfo>();
            {
                WnsReportTestIpInfo info = new WnsReportTestIpInfo();
                defaultTestIpInfo.add(info);
            }
        }
        // Decoding this list can still throw even though tag 1 is optional, because each
        // WnsReportTestIpInfo element's readFrom marks its tags 0, 4 and 6 as required.
        this.test_ip_info = (ArrayList<WnsReportTestIpInfo>) pIs.read(defaultTestIpInfo, 1, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = -4652699884616603615L;
    public ArrayList<WnsIpInfo> speed4test = null;
    public ArrayList<WnsReportTestIpInfo> test_ip_info = null;

}
