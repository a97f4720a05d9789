/*
 * Wraps a list of TimedRecord values at JCE tag 0, and writes the list only when it is non-null.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class RecordListWrapper
  extends JceStruct
{
  static ArrayList<TimedRecord> defaultRecords;
  public ArrayList<TimedRecord> records = null;
  
  public RecordListWrapper() {}
  
  /**
   * The single default TimedRecord in this template tells the decoder which struct type each list
   * element is.
   */
  static
  {
    defaultRecords = new ArrayList();
    TimedRecord record = new TimedRecord();
    defaultRecords.add(record);
  }
  
  public JceStruct newInit()
  {
    return new RecordListWrapper();
  }
  
  public void readFrom(JceInputStream stream)
  {
    records = ((ArrayList)stream.read(defaultRecords, 0, false));
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (records != null) {
      stream.write(records, 0);
    }
  }
}
