/*
 * Models a record with an AppConfig header, labels, counters, two flags and a list of child
 * records of the same type, all encoded with JCE tags 0 to 13. readFrom and writeTo use the same
 * tag for each field, so a change on one side needs the same change on the other. Child records at
 * tag 9 are themselves RecordDetail values, so decoding and encoding recurse through the whole
 * tree.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class RecordDetail
  extends JceStruct
{
  static AppConfig defaultInfo;
  static Map<Integer, String> defaultMap = new HashMap();
  static ArrayList<String> defaultStrings;
  static ArrayList<RecordDetail> defaultRecords;
  static ArrayList<String> defaultTags;
  public ArrayList<RecordDetail> children = null;
  public ArrayList<String> categories = null;
  public int count = 0;
  public boolean enabled = true;
  public AppConfig header = null;
  public String label = "";
  public Map<Integer, String> labels = null;
  public int level = 0;
  public int mVersion = 0;
  public int mode = 0;
  public int priority = 0;
  public ArrayList<String> tags = null;
  public long timestamp = 0L;
  public boolean visible = true;
  
  public RecordDetail() {}
  
  /**
   * Builds the templates used for the struct, map and list reads. Creating a RecordDetail here
   * only runs its field initialisers, which do not touch these statics.
   */
  static
  {
    defaultInfo = new AppConfig();
    defaultMap.put(Integer.valueOf(0), "");
    defaultStrings = new ArrayList();
    defaultStrings.add("");
    defaultRecords = new ArrayList();
    RecordDetail record = new RecordDetail();
    defaultRecords.add(record);
    defaultTags = new ArrayList();
    defaultTags.add("");
  }
  
  public JceStruct newInit()
  {
    return new RecordDetail();
  }
  
  public void readFrom(JceInputStream stream)
  {
    // The header template is a default AppConfig, which tells the decoder which struct to build
    // for tag 0.
    header = ((AppConfig)stream.read(defaultInfo, 0, false));
    label = stream.readString(1, false);
    timestamp = stream.read(timestamp, 2, false);
    labels = ((Map)stream.read(defaultMap, 3, false));
    count = stream.read(count, 4, false);
    tags = ((ArrayList)stream.read(defaultStrings, 5, false));
    // The current enabled value, true on a fresh instance, is the fallback when tag 6 is absent.
    enabled = stream.read(enabled, 6, false);
    level = stream.read(level, 7, false);
    mVersion = stream.read(mVersion, 8, false);
    children = ((ArrayList)stream.read(defaultRecords, 9, false));
    mode = stream.read(mode, 10, false);
    priority = stream.read(priority, 11, false);
    categories = ((ArrayList)stream.read(defaultTags, 12, false));
    visible = stream.read(visible, 13, false);
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (header != null) {
      stream.write(header, 0);
    }
    if (label != null) {
      stream.write(label, 1);
    }
    if (timestamp != 0L) {
      stream.write(timestamp, 2);
    }
    if (labels != null) {
      stream.write(labels, 3);
    }
    if (count != 0) {
      stream.write(count, 4);
    }
    if (tags != null) {
      stream.write(tags, 5);
    }
    // Both booleans are written every time, so a false value reaches the reader instead of leaving
    // it at its true default.
    stream.write(enabled, 6);
    if (level != 0) {
      stream.write(level, 7);
    }
    if (mVersion != 0) {
      stream.write(mVersion, 8);
    }
    if (children != null) {
      stream.write(children, 9);
    }
    if (mode != 0) {
      stream.write(mode, 10);
    }
    if (priority != 0) {
      stream.write(priority, 11);
    }
    if (categories != null) {
      stream.write(categories, 12);
    }
    stream.write(visible, 13);
  }
}
