/*
 * Carries one int result at JCE tag 0, which is left out of the output when zero. On read, an
 * absent tag leaves the current result in place.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class StatusResult
  extends JceStruct
{
  public int result = 0;
  
  public StatusResult() {}
  
  public JceStruct newInit()
  {
    return new StatusResult();
  }
  
  public void readFrom(JceInputStream stream)
  {
    result = stream.read(result, 0, false);
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (result != 0) {
      stream.write(result, 0);
    }
  }
}
