/*
 * Wraps one int at JCE tag 0. Zero is not written, and readFrom keeps the current value when the
 * tag is absent.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class IntValue
  extends JceStruct
{
  public int value = 0;
  
  public IntValue() {}
  
  public JceStruct newInit()
  {
    return new IntValue();
  }
  
  public void readFrom(JceInputStream stream)
  {
    value = stream.read(value, 0, false);
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (value != 0) {
      stream.write(value, 0);
    }
  }
}
