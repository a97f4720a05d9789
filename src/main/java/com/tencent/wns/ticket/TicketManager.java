/*
 * Hands out one shared ticket store, built lazily on the application context as a SqlTicketStore.
 */
package com.tencent.wns.ticket;

import com.tencent.base.AppContext;
import com.tencent.wns.ticket.store.SqlTicketStore;
import com.tencent.wns.ticket.store.TicketStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TicketManager
{
  private static TicketStore instance = null;
  private static final Map<String, Long> loginTimes = Collections.synchronizedMap(new HashMap<>());

  public static TicketStore getInstance()
  {
    if (instance == null)
    {
      synchronized (TicketManager.class)
      {
        // Rechecked under the lock so a thread that waited here does not build a second store.
        if (instance == null)
          instance = new SqlTicketStore(AppContext.getContext());
      }
    }
    return TicketManager.instance;
  }
}
