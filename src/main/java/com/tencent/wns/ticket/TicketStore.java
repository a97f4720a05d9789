package com.tencent.wns.ticket;

import com.tencent.wns.data.B2Ticket;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Static access to the stored B2 tickets by uin (wid), over TicketManager's SQL store. The ticket
 * that a new one replaces is kept in memory as the old ticket, so replies encrypted with it can
 * still be read.
 */
public final class TicketStore {
    private static final ConcurrentHashMap<Long, B2Ticket> oldTickets = new ConcurrentHashMap<Long, B2Ticket>();
    private static final ConcurrentHashMap<String, B2Ticket> stTickets = new ConcurrentHashMap<String, B2Ticket>();

    public static B2Ticket getTicket(long uin) {
        return TicketManager.getInstance().getTicket(String.valueOf(uin));
    }

    public static B2Ticket getB2Ticket(long uin) {
        return getTicket(uin);
    }

    public static B2Ticket getOldTicket(long uin) {
        return oldTickets.get(uin);
    }

    /** Tickets for crypt type 3, by command key; the access server issues none. */
    public static B2Ticket getStTicket(String key) {
        return key == null ? null : stTickets.get(key);
    }

    public static void save(long uin, B2Ticket ticket) {
        if (ticket == null) return;
        B2Ticket old = getTicket(uin);
        if (old != null) oldTickets.put(uin, old);
        TicketManager.getInstance().putTicket(String.valueOf(uin), ticket);
    }

    public static void removeTicket(long uin) {
        B2Ticket old = getTicket(uin);
        if (old != null) oldTickets.put(uin, old);
        TicketManager.getInstance().removeTicket(String.valueOf(uin));
    }

    /** A ticket with a B2 exists for the account. */
    public static boolean hasValid(String account, long uin) {
        B2Ticket t = TicketManager.getInstance().getTicket(account);
        return t != null && t.getB2() != null && t.getB2().length > 0;
    }
}
