/*
 * Maps PhotoEntity objects to rows of the SQLite table PHOTO_ENTITY for greenDAO's AbstractDao,
 * keyed by the Long "_id" column. createTable and dropTable manage the schema. The bindValues
 * overloads write the ten fields into an insert or update statement. readKey and readEntity
 * rebuild keys and objects from cursor columns that start at a given offset, and
 * updateKeyAfterInsert copies the new SQLite row id back into the object. One column order runs
 * through all of them: Properties ordinal i, position i in createTable, bind index i + 1 and
 * cursor column offset + i. Any added or moved column must change in every one of these places.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.greendao.photo.PhotoEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PHOTO_ENTITY".
 */
public class PhotoEntityDao extends AbstractDao<PhotoEntity, Long> {

    public static final String TABLENAME = "PHOTO_ENTITY";

    /**
     * Properties of entity PhotoEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag make this the key property; the column name "_id"
         * must match the one used in createTable.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property loginUserId = new Property(1, String.class, "loginUserId", false, "LOGIN_USER_ID");
        public final static Property conversionId = new Property(2, String.class, "conversionId", false, "CONVERSION_ID");
        /**
         * Declared Boolean but stored in an INTEGER column as 1 or 0.
         */
        public final static Property send = new Property(3, Boolean.class, "send", false, "SEND");
        public final static Property timMessageId = new Property(4, Long.class, "timMessageId", false, "TIM_MESSAGE_ID");
        public final static Property urlOriginal = new Property(5, String.class, "urlOriginal", false, "URL_ORIGINAL");
        public final static Property urlThumbnail = new Property(6, String.class, "urlThumbnail", false, "URL_THUMBNAIL");
        public final static Property urlBig = new Property(7, String.class, "urlBig", false, "URL_BIG");
        public final static Property localPath = new Property(8, String.class, "localPath", false, "LOCAL_PATH");
        /**
         * The deleteMark field is exposed under the property name "delete" and maps to the quoted
         * DELETE column.
         */
        public final static Property deleteMark = new Property(9, String.class, "delete", false, "DELETE");
    }


    /**
     * The table metadata and prepared statements come from the DaoConfig the session passes in;
     * this class keeps no instance state of its own.
     */
    public PhotoEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db) {
        String constraint = "";
        // Every identifier is double-quoted, so a column can be named DELETE even though that is
        // an SQL keyword. Because "_id" is an INTEGER PRIMARY KEY, it acts as SQLite's rowid, and
        // an insert that leaves it unbound gets a new id.
        db.execSQL("CREATE TABLE " + constraint + "\"PHOTO_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LOGIN_USER_ID\" TEXT," + // 1: loginUserId
                "\"CONVERSION_ID\" TEXT," + // 2: conversionId
                "\"SEND\" INTEGER," + // 3: send
                "\"TIM_MESSAGE_ID\" INTEGER," + // 4: timMessageId
                "\"URL_ORIGINAL\" TEXT," + // 5: urlOriginal
                "\"URL_THUMBNAIL\" TEXT," + // 6: urlThumbnail
                "\"URL_BIG\" TEXT," + // 7: urlBig
                "\"LOCAL_PATH\" TEXT," + // 8: localPath
                "\"DELETE\" TEXT);"); // 9: deleteMark
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db) {
        String sql = "DROP TABLE IF EXISTS \"PHOTO_ENTITY\"";
        // IF EXISTS makes the drop a no-op when the table is missing.
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, PhotoEntity entity) {
        // Resetting every parameter to NULL first means a reused statement cannot keep the
        // previous entity's value. Each null field skipped below is therefore written as NULL.
        stmt.clearBindings();

        Long id = entity.id;
        // When id is null it stays unbound, so SQLite assigns the row id and updateKeyAfterInsert
        // later stores it in the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String loginUserId = entity.loginUserId;
        if (loginUserId != null) {
            stmt.bindString(2, loginUserId);
        }

        String conversionId = entity.conversionId;
        if (conversionId != null) {
            stmt.bindString(3, conversionId);
        }

        Boolean send = entity.send;
        if (send != null) {
            // true binds 1 and false binds 0; readEntity turns them back into a Boolean with != 0.
            stmt.bindLong(4, send ? 1L : 0L);
        }

        // The getters used from here on only return their field, so reading through them matches
        // the direct field reads above.
        Long timMessageId = entity.getTimMessageId();
        if (timMessageId != null) {
            stmt.bindLong(5, timMessageId);
        }

        String urlOriginal = entity.getUrlOriginal();
        if (urlOriginal != null) {
            stmt.bindString(6, urlOriginal);
        }

        String urlThumbnail = entity.getUrlThumbnail();
        if (urlThumbnail != null) {
            stmt.bindString(7, urlThumbnail);
        }

        String urlBig = entity.getUrlBig();
        if (urlBig != null) {
            stmt.bindString(8, urlBig);
        }

        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(9, localPath);
        }

        String deleteMark = entity.deleteMark;
        if (deleteMark != null) {
            // Bind index 10 is property ordinal 9 plus one, because statement parameters count
            // from 1.
            stmt.bindString(10, deleteMark);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PhotoEntity entity) {
        // Same binding as the DatabaseStatement overload, but for a raw SQLiteStatement; both must
        // bind the same indexes.
        stmt.clearBindings();

        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String loginUserId = entity.loginUserId;
        if (loginUserId != null) {
            stmt.bindString(2, loginUserId);
        }

        String conversionId = entity.conversionId;
        if (conversionId != null) {
            stmt.bindString(3, conversionId);
        }

        Boolean send = entity.send;
        if (send != null) {
            stmt.bindLong(4, send ? 1L : 0L);
        }

        Long timMessageId = entity.getTimMessageId();
        if (timMessageId != null) {
            stmt.bindLong(5, timMessageId);
        }

        String urlOriginal = entity.getUrlOriginal();
        if (urlOriginal != null) {
            stmt.bindString(6, urlOriginal);
        }

        String urlThumbnail = entity.getUrlThumbnail();
        if (urlThumbnail != null) {
            stmt.bindString(7, urlThumbnail);
        }

        String urlBig = entity.getUrlBig();
        if (urlBig != null) {
            stmt.bindString(8, urlBig);
        }

        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(9, localPath);
        }

        String deleteMark = entity.deleteMark;
        if (deleteMark != null) {
            stmt.bindString(10, deleteMark);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's column run, read at offset + 0; a NULL there
        // gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public PhotoEntity readEntity(Cursor cursor, int offset) {
        // Argument i comes from column offset + i, in constructor order. For example, with offset
        // 0, a value of 1 in column 3 gives send true, and NULL gives send null.
        PhotoEntity entity = new PhotoEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // loginUserId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // conversionId
                cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // send
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // timMessageId
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // urlOriginal
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // urlThumbnail
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // urlBig
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // localPath
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // deleteMark
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, PhotoEntity entity, int offset) {
        // Refreshes an existing object in place, overwriting every field, including with nulls,
        // from the cursor row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLoginUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setConversionId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSend(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setTimMessageId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setUrlOriginal(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUrlThumbnail(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUrlBig(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLocalPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // Assigned directly, since PhotoEntity has no setter for deleteMark.
        entity.deleteMark = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(PhotoEntity entity, long rowId) {
        // Stores the row id SQLite returned from the insert, so later updates and deletes by key
        // find this row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(PhotoEntity entity) {
        // A null entity yields a null key instead of failing.
        return entity != null ? entity.id : null;
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(PhotoEntity entity) {
        // An entity whose id was never set counts as having no key.
        return entity.id != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // true marks PhotoEntity as mutable; updateKeyAfterInsert and the in-place readEntity both
        // write into existing instances.
        return true;
    }

}
