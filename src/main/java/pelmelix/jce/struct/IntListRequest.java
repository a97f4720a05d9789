/*
 * Carries an int code at tag 0 and a list of int ids at tag 1 in JCE form. A zero code or a null
 * list is left out on write.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class IntListRequest
  extends JceStruct
{
  static ArrayList<Integer> defaultIds;
  public int code = 0;
  public ArrayList<Integer> ids = null;
  
  public IntListRequest() {}
  
  /**
   * One-element list whose Integer tells the decoder the element type of the ids list at tag 1.
   */
  static
  {
    defaultIds = new ArrayList();
    Integer zero = Integer.valueOf(0);
    defaultIds.add(zero);
  }
  
  public JceStruct newInit()
  {
    return new IntListRequest();
  }
  
  public void readFrom(JceInputStream stream)
  {
    code = stream.read(code, 0, false);
    ids = ((ArrayList)stream.read(defaultIds, 1, false));
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (code != 0) {
      stream.write(code, 0);
    }
    if (ids != null) {
      stream.write(ids, 1);
    }
  }
}
