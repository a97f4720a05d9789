/*
 * Describes a notification's title, message and four int display settings, mapped to JCE tags 0 to
 * 5. readFrom and writeTo use the same field order.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class NotificationInfo
  extends JceStruct
{
  public int bgColor = 0;
  public int gravity = 0;
  public String msg = "";
  public int textSize = 0;
  public String title = "";
  public int type = 0;
  
  public NotificationInfo() {}
  
  public JceStruct newInit()
  {
    return new NotificationInfo();
  }
  
  public void readFrom(JceInputStream stream)
  {
    title = stream.readString(0, false);
    msg = stream.readString(1, false);
    type = stream.read(type, 2, false);
    textSize = stream.read(textSize, 3, false);
    gravity = stream.read(gravity, 4, false);
    bgColor = stream.read(bgColor, 5, false);
  }
  
  /**
   * Null strings and zero ints are skipped, so the reader sees those tags as absent. For the ints
   * it then falls back to the value it passed in, which is 0 on a fresh instance.
   */
  public void writeTo(JceOutputStream stream)
  {
    if (title != null) {
      stream.write(title, 0);
    }
    if (msg != null) {
      stream.write(msg, 1);
    }
    if (type != 0) {
      stream.write(type, 2);
    }
    if (textSize != 0) {
      stream.write(textSize, 3);
    }
    if (gravity != 0) {
      stream.write(gravity, 4);
    }
    if (bgColor != 0) {
      stream.write(bgColor, 5);
    }
  }
}
