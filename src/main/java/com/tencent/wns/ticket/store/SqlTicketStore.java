/*
 * Keeps one login ticket per account in the LoginInfo table under login type 0, with its B2, GT
 * key and UID blobs encrypted. Reads choose a cipher from the row's VERSION through createCrypto,
 * while writes always encrypt with the version 17 cipher and stamp the row 17. The three
 * operations share the database handle from TicketDbHelper and turn caught exceptions into a
 * logged null or false result.
 */
package com.tencent.wns.ticket.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tencent.base.AppContext;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.util.crypto.ContextCryptor;
import com.tencent.wns.util.crypto.Cryptor;
import com.tencent.wns.util.crypto.LatestCryptor;
import com.tencent.wns.util.crypto.PlainCryptor;
import com.tencent.wns.util.crypto.UinCryptor;

public final class SqlTicketStore extends TicketStore
{
  /**
   * getDatabase can return null when the database cannot be opened, which each operation catches
   * through isInvalidArgs.
   */
  private TicketDbHelper dbHelper;

  public SqlTicketStore(Context context)
  {
    this.dbHelper = new TicketDbHelper(context);
  }

  private static void closeCursor(Cursor cursor)
  {
    if (cursor != null)
    {
      try
      {
        cursor.close();
      }
      catch (Exception e)
      {
        WnsLogger.error("Ticket/Account", "cursor close err", e);
      }
    }
  }

  /**
   * Returns true, after logging, when account is null or empty or value is null; callers pass the
   * database handle and, in putTicket, the ticket.
   */
  private static boolean isInvalidArgs(String account, Object value)
  {
    if ((value != null) && (!TextUtils.isEmpty(account)))
      return false;
    WnsLogger.error("Ticket/Account", "args is null", null);
    return true;
  }

  @Override
  public final B2Ticket getTicket(String account)
  {
    B2Ticket ticket = null;
    WnsLogger.trace("Ticket/Account", "getB2Ticket ,uin=" + account + ",type=" + 0);
    SQLiteDatabase db = this.dbHelper.getDatabase();
    if (isInvalidArgs(account, db))
      return ticket;
    Cursor cursor = null;
    try
    {
      // Column indices used below follow this select list: 0 B2_KEY, 1 GTKEY_B2, 2 UID, 3 VERSION,
      // 4 A2Hash; only the first matching row is read.
      cursor = db.rawQuery("select B2_KEY,GTKEY_B2,UID,VERSION,A2Hash from LoginInfo where account=? " + " and LOGIN_TYPE  =?", new String[] { account, "0" });
      if (cursor != null && cursor.moveToNext())
      {
        // The stored version picks the cipher, e.g. a row at 12 is decrypted with UinCryptor keyed
        // by this account.
        int version = cursor.getInt(3);
        Cryptor cryptor = createCrypto(version, account);
        ticket = new B2Ticket();
        ticket.setB2(cryptor.decrypt(cursor.getBlob(0)));
        ticket.setB2Gt(cryptor.decrypt(cursor.getBlob(1)));
        ticket.setUid(cryptor.decrypt(cursor.getBlob(2)));
        ticket.setA2Hash(cursor.getInt(4));
        // A non-numeric account makes Long.valueOf throw NumberFormatException, which the catch
        // below turns into a null result.
        ticket.setUin(Long.valueOf(account));
        ticket.setVersion(version);
        // Tickets stored with an older cipher are saved again with the current one
        if (version <= 15)
          putTicket(account, ticket);
      }
    }
    catch (Exception e)
    {
      ticket = null;
      WnsLogger.error("Ticket/Account", "db exception", e);
    }
    catch (NoSuchMethodError e)
    {
      ticket = null;
      WnsLogger.error("Ticket/Account", "db exception", e);
    }
    finally
    {
      closeCursor(cursor);
    }
    return ticket;
  }

  @Override
  public final boolean putTicket(String account, B2Ticket ticket)
  {
    ContentValues values = null;
    boolean result = false;
    SQLiteDatabase db = this.dbHelper.getDatabase();
    if (isInvalidArgs(account, db))
      return result;
    try
    {
      // With a null ticket, values stays null, so the update below is skipped and only logged.
      if (!isInvalidArgs(account, ticket))
      {
        values = new ContentValues();
        // The ticket's own version is ignored; writing VERSION as 17 makes later reads pick
        // LatestCryptor for these blobs.
        Cryptor cryptor = createCrypto(17, account);
        values.put("account", account);
        values.put("B2_KEY", cryptor.encrypt(ticket.getB2()));
        values.put("GTKEY_B2", cryptor.encrypt(ticket.getB2Gt()));
        values.put("UID", cryptor.encrypt(ticket.getUid()));
        values.put("VERSION", Integer.valueOf(17));
        values.put("A2Hash", Integer.valueOf(ticket.getA2Hash()));
        values.put("LOGIN_TYPE", Integer.valueOf(0));
      }
      String[] whereArgs = new String[2];
      whereArgs[0] = account;
      whereArgs[1] = "0";
      SQLiteDatabase writableDb = this.dbHelper.getDatabase();
      if ((writableDb == null) || (TextUtils.isEmpty("LoginInfo")) || (values == null))
      {
        WnsLogger.error("Ticket/Account", "atomicUpdateOrInsert args illegal", null);
      }
      else
      {
        // Update first and insert only when no row matched, so repeated puts for one account do
        // not add rows.
        int updated = writableDb.update("LoginInfo", values, "account=? " + "  and  " + "LOGIN_TYPE=? ", whereArgs);
        if (updated <= 0)
          writableDb.insertOrThrow("LoginInfo", null, values);
      }
      result = true;
    }
    catch (Exception e)
    {
      WnsLogger.error("Ticket/Account", "db exception", e);
    }
    return result;
  }

  @Override
  public final boolean removeTicket(String account)
  {
    boolean result = false;
    SQLiteDatabase db = this.dbHelper.getDatabase();
    if (isInvalidArgs(account, db))
      return result;
    try
    {
      // Login type 0 is written into the where clause while the account is bound; true only if at
      // least one row was deleted.
      int deleted = db.delete("LoginInfo", "account=?" + "  and  " + "LOGIN_TYPE" + "=" + 0, new String[] { account });
      if (deleted > 0)
        result = true;
    }
    catch (Exception e)
    {
      WnsLogger.error("Ticket/Account", "db exception", e);
    }
    return result;
  }

  // Picks the cipher matching the schema version the ticket was stored with
  private static Cryptor createCrypto(int version, String account)
  {
    // Ranges: below 8 plain, exactly 8 keyed by context, 9 to 15 keyed by account, 16 and up the
    // latest cipher; e.g. version 16 and 17 rows decrypt the same way.
    if (version < 8)
      return new PlainCryptor();
    if (version == 8)
      return new ContextCryptor(AppContext.getContext());
    if (version <= 15)
      return new UinCryptor(AppContext.getContext(), account);
    return new LatestCryptor();
  }
}
