/*
 * Holds public fields for one parsed packet's header state and chooses the Cryptor for a crypt
 * type, using the B2 bytes in extra to pick a stored ticket for the user.
 */
package com.tencent.wns.util;

import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.ticket.TicketStore;
import com.tencent.wns.util.crypto.Cryptor;
import com.tencent.wns.util.crypto.NullCryptor;
import com.tencent.wns.util.crypto.PlainCryptor;
import com.tencent.wns.util.crypto.TicketCryptor;

import java.util.Arrays;

public final class Parser {

  private static final String TAG = "Parser";

  public boolean isPing;

  public boolean finished;

  public int type;

  public long sequence;

  public boolean sessionIdEnabled;

  public byte version;

  public byte cryptType;

  public byte[] payload;

  public boolean cmdSuccess;

  public boolean flag128;

  public boolean isPush;

  public byte[] extra;

  public Parser() {
    type = 0;
    sequence = 0;
    sessionIdEnabled = false;
    version = 1;
    cmdSuccess = false;
    flag128 = false;
    isPush = false;
    extra = null;
  }

  /**
   * Returns null instead of a cryptor when d is 1 and extra is null or no matching ticket has a
   * B2Gt key, and when d is 3, which also deletes the user's stored ticket; any d other than 1, 2
   * or 3 gets a NullCryptor.
   */
  public Cryptor createCryptor(byte d, long uin) {
    Cryptor s = null;

    if (d == 1) {
      if (extra == null) {
        WnsLogger.error(TAG, "create Cryptor fail B2 is NULL");
      } else {
        B2Ticket t = TicketStore.getTicket(uin);
        B2Ticket ot = TicketStore.getOldTicket(uin);
        // 获取key正确的票据
        if ((t != null) && Arrays.equals(extra, t.getB2())) {
          if (t.getB2Gt() != null) {
            s = new TicketCryptor(d, t.getB2Gt());
          }
        } else if ((ot != null) && Arrays.equals(extra, ot.getB2())) {
          WnsLogger.error(TAG, "B2 change, use old B2 ticket!");
          if (ot.getB2Gt() != null) {
            s = new TicketCryptor(d, ot.getB2Gt());
          }
        } else {
          WnsLogger.error(TAG, "B2 not match use new B2 ticket!");
          if ((t != null) && (t.getB2Gt() != null)) {
            s = new TicketCryptor(d, t.getB2Gt());
          }
        }
      }
    } else if (d == 2) {
      s = new PlainCryptor();
    } else if (d == 3) {
      TicketStore.removeTicket(uin);
    } else {// 默认不加密
      s = new NullCryptor();
    }

    return s;
  }

}
