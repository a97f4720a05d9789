/*
 * Declares the read, write and delete operations of a per-account B2 ticket store.
 */
package com.tencent.wns.ticket.store;

import com.tencent.wns.data.B2Ticket;

public abstract class TicketStore
{
  public abstract B2Ticket getTicket(String account);

  public abstract boolean putTicket(String account, B2Ticket ticket);

  public abstract boolean removeTicket(String account);
}
