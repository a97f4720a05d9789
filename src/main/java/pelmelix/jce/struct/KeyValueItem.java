/*
 * Encodes a key string, a value string and an int flags field at JCE tags 0, 1 and 2. readFrom
 * reads them in the same order, while writeTo omits null strings and zero flags.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class KeyValueItem
  extends JceStruct
{
  public int flags = 0;
  public String key = "";
  public String mValue = "";
  
  public KeyValueItem() {}
  
  public JceStruct newInit()
  {
    return new KeyValueItem();
  }
  
  public void readFrom(JceInputStream stream)
  {
    key = stream.readString(0, false);
    mValue = stream.readString(1, false);
    flags = stream.read(flags, 2, false);
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (key != null) {
      stream.write(key, 0);
    }
    if (mValue != null) {
      stream.write(mValue, 1);
    }
    if (flags != 0) {
      stream.write(flags, 2);
    }
  }
}
