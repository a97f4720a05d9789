/*
 * Groups a start time and an end time, both longs at tags 0 and 1, with a list of BatchEntry
 * values at tag 2. Zero times and a null list are left out on write.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class TimedItemBatch
  extends JceStruct
{
  static ArrayList<BatchEntry> defaultItems;
  public ArrayList<BatchEntry> items = null;
  public long startTime = 0L;
  public long endTime = 0L;
  
  public TimedItemBatch() {}
  
  static
  {
    defaultItems = new ArrayList();
    BatchEntry entry = new BatchEntry();
    defaultItems.add(entry);
  }
  
  public JceStruct newInit()
  {
    return new TimedItemBatch();
  }
  
  public void readFrom(JceInputStream stream)
  {
    // The current field values are the fallbacks, so zero times, which writeTo omits, read back
    // unchanged.
    startTime = stream.read(startTime, 0, false);
    endTime = stream.read(endTime, 1, false);
    items = ((ArrayList)stream.read(defaultItems, 2, false));
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (startTime != 0L) {
      stream.write(startTime, 0);
    }
    if (endTime != 0L) {
      stream.write(endTime, 1);
    }
    if (items != null) {
      stream.write(items, 2);
    }
  }
}
