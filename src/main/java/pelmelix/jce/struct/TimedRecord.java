/*
 * Stores a name with a creation time and an update time as JCE tags 0, 1 and 2.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class TimedRecord
  extends JceStruct
{
  public long createTime = 0L;
  public String name = "";
  public long updateTime = 0L;
  
  public TimedRecord() {}
  
  public JceStruct newInit()
  {
    return new TimedRecord();
  }
  
  public void readFrom(JceInputStream stream)
  {
    name = stream.readString(0, false);
    createTime = stream.read(createTime, 1, false);
    updateTime = stream.read(updateTime, 2, false);
  }
  
  /**
   * A null name and zero times are skipped. On read the long fields fall back to their current
   * values, 0 on a new instance, so zero times still round-trip.
   */
  public void writeTo(JceOutputStream stream)
  {
    if (name != null) {
      stream.write(name, 0);
    }
    if (createTime != 0L) {
      stream.write(createTime, 1);
    }
    if (updateTime != 0L) {
      stream.write(updateTime, 2);
    }
  }
}
