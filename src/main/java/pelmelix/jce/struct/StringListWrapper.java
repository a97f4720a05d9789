/*
 * Stores a list of strings under JCE tag 0. writeTo omits the tag when values is null.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class StringListWrapper
  extends JceStruct
{
  static ArrayList<String> defaultList;
  public ArrayList<String> values = null;
  
  public StringListWrapper() {}
  
  /**
   * One-element string list that gives the decoder the element type for tag 0. It is shared by
   * every instance.
   */
  static
  {
    defaultList = new ArrayList();
    defaultList.add("");
  }
  
  public JceStruct newInit()
  {
    return new StringListWrapper();
  }
  
  public void readFrom(JceInputStream stream)
  {
    values = ((ArrayList)stream.read(defaultList, 0, false));
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (values != null) {
      stream.write(values, 0);
    }
  }
}
