/*
 * Holds one application's configuration and converts it to and from JCE's tagged binary form.
 * readFrom and writeTo use the same tags 0 to 8, so a written record reads back into the same
 * fields. On write, null strings, a null extras map and a null entries list are skipped, and
 * mFlags is skipped when it is zero.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class AppConfig
  extends JceStruct
{
  /**
   * Shared template map and list whose single entry tells the decoder the key, value or element
   * type for tags 6 and 7. They are only passed to the reader and are not written.
   */
  static Map<String, String> defaultMap = new HashMap();
  static ArrayList<KeyValueItem> defaultList;
  public String description = "";
  public ArrayList<KeyValueItem> entries = null;
  public Map<String, String> extras = null;
  public int mFlags = 0;
  public String name = "";
  public String packageName = "";
  public String signature = "";
  public String url = "";
  public String version = "";
  
  public AppConfig() {}
  
  static
  {
    defaultMap.put("", "");
    defaultList = new ArrayList();
    KeyValueItem item = new KeyValueItem();
    defaultList.add(item);
  }
  
  public JceStruct newInit()
  {
    return new AppConfig();
  }
  
  public void readFrom(JceInputStream stream)
  {
    name = stream.readString(0, false);
    url = stream.readString(1, false);
    packageName = stream.readString(2, false);
    version = stream.readString(3, false);
    signature = stream.readString(4, false);
    // The current mFlags is the fallback, so an absent tag 5, which writeTo produces for zero,
    // leaves the field as it was.
    mFlags = stream.read(mFlags, 5, false);
    extras = ((Map)stream.read(defaultMap, 6, false));
    entries = ((ArrayList)stream.read(defaultList, 7, false));
    description = stream.readString(8, false);
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (name != null) {
      stream.write(name, 0);
    }
    if (url != null) {
      stream.write(url, 1);
    }
    if (packageName != null) {
      stream.write(packageName, 2);
    }
    if (version != null) {
      stream.write(version, 3);
    }
    if (signature != null) {
      stream.write(signature, 4);
    }
    if (mFlags != 0) {
      stream.write(mFlags, 5);
    }
    if (extras != null) {
      stream.write(extras, 6);
    }
    if (entries != null) {
      stream.write(entries, 7);
    }
    if (description != null) {
      stream.write(description, 8);
    }
  }
}
