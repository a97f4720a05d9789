/*
 * Opens the SQLite database named by DB_NAME at schema version 17 and keeps the LoginInfo,
 * UserInfo, A2Tickets and IpInfo tables present. SQLiteOpenHelper runs onCreate, onUpgrade or
 * onDowngrade and then onOpen inside getWritableDatabase; onCreate and onOpen both go to
 * createTables, which also stores the writable handle that getDatabase returns. Upgrades from
 * version 6 or later add columns step by step, while older schemas, a failed migration and a
 * downgrade drop three tables and recreate them.
 */
package com.tencent.wns.ticket.store;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.wns.log.BaseLogger;

public final class TicketDbHelper extends SQLiteOpenHelper
{
  public static String DB_NAME = "WnsDBHelper";
  /**
   * Set by createTables during the open callbacks and by getDatabase; stays null while opening
   * fails.
   */
  private SQLiteDatabase database;

  public TicketDbHelper(Context context)
  {
    // 17 is the schema version; a stored database with a lower version is passed to onUpgrade with
    // that version as oldVersion.
    super(context, DB_NAME, null, 17);
  }

  /**
   * LIMIT 0 yields the table's column names without reading rows, e.g. true for uid once UserInfo
   * has that column.
   */
  private static boolean hasColumn(SQLiteDatabase db, String table, String column)
  {
    Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
    return cursor != null && cursor.getColumnIndex(column) != -1;
  }

  /**
   * Drops UserInfo, LoginInfo and A2Tickets in one transaction and leaves IpInfo; on SQLException
   * the transaction ends without being marked successful, so the drops roll back.
   */
  private static void dropAllTables(SQLiteDatabase db)
  {
    if (db == null)
    {
      BaseLogger.log(16, "Ticket/Account", "Database Object is NULL", null);
      return;
    }
    try
    {
      db.beginTransaction();
      db.execSQL("DROP TABLE IF EXISTS UserInfo");
      db.execSQL("DROP TABLE IF EXISTS LoginInfo");
      db.execSQL("DROP TABLE IF EXISTS A2Tickets");
      db.setTransactionSuccessful();
    }
    catch (SQLException e)
    {
      BaseLogger.log(16, "Ticket/Account", "Database deleteAllTable exception", e);
    }
    finally
    {
      db.endTransaction();
    }
  }

  /**
   * Lazy open under the helper's lock; any Throwable is logged and null returned, so callers must
   * handle null, and a later call tries to open again.
   */
  public final SQLiteDatabase getDatabase()
  {
    if (this.database == null)
    {
      synchronized (this)
      {
        try
        {
          if (this.database == null)
            this.database = getWritableDatabase();
        }
        catch (Throwable t)
        {
          BaseLogger.log(16, "Ticket/Account", "Database getWritableDatabase exception", t);
        }
      }
    }
    return this.database;
  }

  @Override
  public final void onCreate(SQLiteDatabase db)
  {
    createTables(db);
  }

  @Override
  public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    BaseLogger.log(16, "Ticket/Account", "Downgrade database from version " + oldVersion + " to " + newVersion, null);
    if (db == null)
    {
      BaseLogger.log(16, "Ticket/Account", "Database Object is NULL", null);
      return;
    }
    try
    {
      // Rebuilds instead of migrating, so tickets and user rows in the dropped tables are lost.
      dropAllTables(db);
      onCreate(db);
    }
    catch (SQLException e)
    {
      BaseLogger.log(16, "Ticket/Account", "Database onDowngrade exception", e);
    }
  }

  @Override
  public final void onOpen(SQLiteDatabase db)
  {
    // Runs on each open, so a table missing after a partial migration is created again, while IF
    // NOT EXISTS leaves existing tables and rows untouched.
    createTables(db);
  }

  // Only a writable database is kept and gets its tables created
  private void createTables(SQLiteDatabase db)
  {
    // A read-only handle returns before any CREATE statement is attempted on it.
    if (db == null || db.isReadOnly())
      return;
    this.database = db;

    // Each block rereads the field and has its own catch, so one failing CREATE does not stop the
    // other tables.
    SQLiteDatabase current = this.database;
    if (current == null)
      BaseLogger.log(16, "Ticket/Account", "Database Object is NULL", null);
    else
    {
      try
      {
        // These columns must match what SqlTicketStore reads and writes: B2_KEY, GTKEY_B2 and UID
        // as blobs, VERSION, A2Hash and LOGIN_TYPE as integers.
        current.execSQL("CREATE TABLE IF NOT EXISTS LoginInfo(_id INTEGER PRIMARY KEY autoincrement,account TEXT , UID BLOB , B2_KEY BLOB , GTKEY_B2 BLOB , VERSION INTEGER , A2Hash INTEGER , LOGIN_TYPE INTEGER );");
      }
      catch (SQLException e)
      {
        BaseLogger.log(16, "Ticket/Account", "Database createB2TicketListTable exception", e);
      }
    }

    current = this.database;
    if (current == null)
      BaseLogger.log(16, "Ticket/Account", "Database Object is NULL", null);
    else
    {
      try
      {
        current.execSQL("CREATE TABLE IF NOT EXISTS UserInfo(_id INTEGER PRIMARY KEY autoincrement,account TEXT,uin TEXT,loginType INTEGER,age INTEGER,faceId INTEGER,gender INTEGER,sig BLOB,skey BLOB,longinTime INTEGER,nickName TEXT,uid  TEXT, local_loginType  INTEGER,REGISTER INTEGER,CITY TEXT,COUNTRY TEXT,CLOSED INTEGER,LOGO TEXT,PROVINCE TEXT,OPEN_ID TEXT );");
      }
      catch (SQLException e)
      {
        BaseLogger.log(16, "Ticket/Account", "Database createUserInfoTable exception", e);
      }
    }

    current = this.database;
    if (current == null)
      BaseLogger.log(16, "Ticket/Account", "Database Object is NULL", null);
    else
    {
      try
      {
        current.execSQL("CREATE TABLE IF NOT EXISTS A2Tickets(_id INTEGER PRIMARY KEY autoincrement,account TEXT,a2 BLOB,skey BLOB,vkey BLOB,openid BLOB,version TEXT,openkey BLOB);");
      }
      catch (SQLException e)
      {
        BaseLogger.log(16, "Ticket/Account", "Database createA2InfoTable exception", e);
      }
    }

    current = this.database;
    if (current == null)
      BaseLogger.log(16, "Ticket/Account", "Database Object is NULL", null);
    else
    {
      try
      {
        current.execSQL("CREATE TABLE IF NOT EXISTS IpInfo(_id INTEGER PRIMARY KEY autoincrement,ip BLOB,port INTEGER,type INTEGER,mccmnc INTEGER );");
      }
      catch (SQLException e)
      {
        BaseLogger.log(16, "Ticket/Account", "Database createIpInfoTable exception", e);
      }
    }
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    BaseLogger.log(16, "Ticket/Account", "Upgrading database from version " + oldVersion + " to " + newVersion, null);
    if (db == null)
    {
      BaseLogger.log(16, "Ticket/Account", "Database Object is NULL", null);
      return;
    }
    // A reversed range is handled as a downgrade, with the two versions passed in swapped order,
    // which only changes the logged text.
    if (oldVersion > newVersion)
    {
      onDowngrade(db, newVersion, oldVersion);
      return;
    }
    try
    {
      // Very old schemas are rebuilt, newer ones are migrated column by column
      if (oldVersion < 6)
      {
        dropAllTables(db);
        onCreate(db);
      }
      else
      {
        // Steps add up: e.g. a database at version 9 gets A2Hash, the UserInfo columns and, if
        // absent, LOGIN_TYPE, but not VERSION.
        if (oldVersion < 7)
          db.execSQL("ALTER TABLE LoginInfo ADD COLUMN VERSION INTEGER(6)");
        if (oldVersion < 10)
          db.execSQL("ALTER TABLE LoginInfo ADD COLUMN A2Hash INTEGER");
        if (oldVersion < 15)
        {
          // These seven ALTERs are unconditional, so a column that already exists throws
          // SQLException and sends the upgrade to the rebuild in the catch.
          db.execSQL("ALTER TABLE UserInfo ADD COLUMN REGISTER INTEGER ");
          db.execSQL("ALTER TABLE UserInfo ADD COLUMN CITY TEXT ");
          db.execSQL("ALTER TABLE UserInfo ADD COLUMN COUNTRY TEXT ");
          db.execSQL("ALTER TABLE UserInfo ADD COLUMN CLOSED INTEGER ");
          db.execSQL("ALTER TABLE UserInfo ADD COLUMN LOGO TEXT ");
          db.execSQL("ALTER TABLE UserInfo ADD COLUMN PROVINCE TEXT ");
          db.execSQL("ALTER TABLE UserInfo ADD COLUMN OPEN_ID TEXT ");
          // Probed before adding, unlike the columns above, so an existing uid or local_loginType
          // column does not abort the migration.
          if (!hasColumn(db, "UserInfo", "uid"))
            db.execSQL("ALTER TABLE UserInfo ADD COLUMN uid  TEXT");
          if (!hasColumn(db, "UserInfo", "local_loginType"))
            db.execSQL("ALTER TABLE UserInfo ADD COLUMN local_loginType  INTEGER");
        }
        if (oldVersion < 17 && !hasColumn(db, "LoginInfo", "LOGIN_TYPE"))
          db.execSQL("ALTER TABLE LoginInfo ADD COLUMN LOGIN_TYPE   INTEGER");
      }
    }
    catch (SQLException e)
    {
      // Any failed step falls back to dropping and recreating the tables, losing stored tickets; a
      // failure of that rebuild is only logged.
      BaseLogger.log(16, "Ticket/Account", "Database Exception : ", e);
      try
      {
        dropAllTables(db);
        onCreate(db);
      }
      catch (SQLException e1)
      {
        BaseLogger.log(16, "Ticket/Account", "WTF...", e1);
      }
    }
  }
}
