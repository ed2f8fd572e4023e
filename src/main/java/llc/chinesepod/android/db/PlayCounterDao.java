/*
 * Maps PlayCounter objects to rows of the PLAY_COUNTER SQLite table through greenDAO's
 * AbstractDao, keyed by a Long row id. The static createTable and dropTable methods build and
 * remove the schema. The two bindValues overloads write an entity's four fields into statement
 * parameters, and readKey and the readEntity pair turn cursor columns back into fields. The
 * Properties ordinals, the CREATE TABLE column order, the 1-based bind indices and the cursor
 * offsets all share one layout, so they must change together.
 */
package llc.chinesepod.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import llc.chinesepod.android.db.model.PlayCounter;

/**
 * DAO for table "PLAY_COUNTER".
 */
public class PlayCounterDao extends AbstractDao<PlayCounter, Long> {

    public static final String TABLENAME = "PLAY_COUNTER";

    /**
     * Properties of entity PlayCounter.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the true flag marks the primary key, stored in column _id. Each ordinal n
         * is bound at parameter n+1 and read at cursor offset+n, so V3_id (ordinal 3) is bound at
         * parameter 4 and read from offset+3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property No = new Property(1, Integer.class, "no", false, "NO");
        public final static Property TimeStamp = new Property(2, Long.class, "timeStamp", false, "TIME_STAMP");
        public final static Property V3_id = new Property(3, String.class, "v3_id", false, "V3_ID");
    }

    public PlayCounterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists; with
        // false, SQLite raises an error for an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PLAY_COUNTER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NO\" INTEGER," + // 1: no
                "\"TIME_STAMP\" INTEGER," + // 2: timeStamp
                "\"V3_ID\" TEXT);"); // 3: v3_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PLAY_COUNTER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PlayCounter entity) {
        // Bindings are cleared first because a null field is skipped rather than bound, leaving
        // that parameter NULL instead of a value from the statement's previous use. A null id
        // therefore lets SQLite's AUTOINCREMENT assign a new key on insert.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer no = entity.getNo();
        if (no != null) {
            stmt.bindLong(2, no);
        }

        Long timeStamp = entity.getTimeStamp();
        if (timeStamp != null) {
            stmt.bindLong(3, timeStamp);
        }

        String v3_id = entity.getV3_id();
        if (v3_id != null) {
            stmt.bindString(4, v3_id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PlayCounter entity) {
        // Same bindings as the Database overload, but on a raw Android SQLiteStatement; the two
        // must stay identical.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer no = entity.getNo();
        if (no != null) {
            stmt.bindLong(2, no);
        }

        Long timeStamp = entity.getTimeStamp();
        if (timeStamp != null) {
            stmt.bindLong(3, timeStamp);
        }

        String v3_id = entity.getV3_id();
        if (v3_id != null) {
            stmt.bindString(4, v3_id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PlayCounter readEntity(Cursor cursor, int offset) {
        PlayCounter entity = new PlayCounter( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // no
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // timeStamp
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // v3_id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PlayCounter entity, int offset) {
        // Overwrites every field of the existing instance with the row's values, id included; a
        // NULL column sets the field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNo(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTimeStamp(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setV3_id(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(PlayCounter entity, long rowId) {
        // rowId is the key SQLite gave the new row, and writing it back lets later getKey and
        // hasKey calls see the entity as stored.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PlayCounter entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PlayCounter entity) {
        // Unlike getKey, this dereferences entity, so the argument must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
