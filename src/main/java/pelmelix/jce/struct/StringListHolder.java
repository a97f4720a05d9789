/*
 * Wraps a list of strings at JCE tag 0 and writes it only when the list is non-null, so a reader
 * then sees the tag as absent.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class StringListHolder
  extends JceStruct
{
  static ArrayList<String> defaultStrings;
  public ArrayList<String> strings = null;
  
  public StringListHolder() {}
  
  /**
   * The template holds one empty string so the decoder knows the list elements are strings.
   */
  static
  {
    defaultStrings = new ArrayList();
    defaultStrings.add("");
  }
  
  public JceStruct newInit()
  {
    return new StringListHolder();
  }
  
  public void readFrom(JceInputStream stream)
  {
    strings = ((ArrayList)stream.read(defaultStrings, 0, false));
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (strings != null) {
      stream.write(strings, 0);
    }
  }
}
