/*
 * Pairs an int result at tag 0 with a list of TimedItemBatch values at tag 1. Each batch nests its
 * own list, so decoding walks two levels of lists.
 */
package pelmelix.jce.struct;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class ResultWithItems
  extends JceStruct
{
  static ArrayList<TimedItemBatch> defaultItems;
  public ArrayList<TimedItemBatch> items = null;
  public int result = 0;
  
  /**
   * The one default batch in this list serves only as a type template for decoding tag 1.
   */
  static
  {
    defaultItems = new ArrayList();
    TimedItemBatch batch = new TimedItemBatch();
    defaultItems.add(batch);
  }
  
  public ResultWithItems() {}
  
  public JceStruct newInit()
  {
    return new ResultWithItems();
  }
  
  public void readFrom(JceInputStream stream)
  {
    result = stream.read(result, 0, false);
    items = ((ArrayList)stream.read(defaultItems, 1, false));
  }
  
  public void writeTo(JceOutputStream stream)
  {
    if (result != 0) {
      stream.write(result, 0);
    }
    if (items != null) {
      stream.write(items, 1);
    }
  }
}
