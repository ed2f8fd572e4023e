/*
 * Stores UsageDay objects as rows of the USAGE_DAY SQLite table through greenDAO. The table has
 * five columns and an autoincrementing _id key. Writes go through bindValues, which binds each
 * non-null field at a 1-based position one above its Properties ordinal. Reads go through readKey
 * and readEntity, which take columns from a cursor starting at a given offset. After an insert,
 * updateKeyAfterInsert copies the new row id into the object, so hasKey then treats it as stored.
 * Ordinals, the CREATE TABLE column order, bind positions and cursor offsets form one order that
 * must change together.
 */
package llc.chinesepod.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import llc.chinesepod.android.db.model.UsageDay;

/**
 * DAO for table "USAGE_DAY".
 */
public class UsageDayDao extends AbstractDao<UsageDay, Long> {

    /**
     * Must name the same table as the SQL in createTable and dropTable.
     */
    public static final String TABLENAME = "USAGE_DAY";

    /**
     * Properties of entity UsageDay.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary key; its SQL name is "_id" rather than "ID", so raw queries
         * and cursor lookups must use that name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Day = new Property(1, Integer.class, "day", false, "DAY");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property N = new Property(3, Long.class, "n", false, "N");
        public final static Property UpdatedAt = new Property(4, Long.class, "updatedAt", false, "UPDATED_AT");
    }

    public UsageDayDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With AUTOINCREMENT, SQLite picks the _id when none is bound and does not hand out a
        // deleted row's id again.
        db.execSQL("CREATE TABLE " + constraint + "\"USAGE_DAY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DAY\" INTEGER," + // 1: day
                "\"TYPE\" TEXT," + // 2: type
                "\"N\" INTEGER," + // 3: n
                "\"UPDATED_AT\" INTEGER);"); // 4: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USAGE_DAY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UsageDay entity) {
        // The statement is reused across entities, so clearing first keeps one object's values
        // from leaking into the next, and a field left unbound is written as NULL. For example,
        // after an insert with type "a", an insert with a null type stores NULL, not "a".
        stmt.clearBindings();
        Long id = entity.getId();
        // An object without an id leaves _id unbound, so the insert gets a fresh id from SQLite.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer day = entity.getDay();
        if (day != null) {
            stmt.bindLong(2, day);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        Long n = entity.getN();
        if (n != null) {
            stmt.bindLong(4, n);
        }

        Long updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(5, updatedAt);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UsageDay entity) {
        // Same binding for Android's own statement type; it must bind the same positions as the
        // DatabaseStatement overload.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer day = entity.getDay();
        if (day != null) {
            stmt.bindLong(2, day);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        Long n = entity.getN();
        if (n != null) {
            stmt.bindLong(4, n);
        }

        Long updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(5, updatedAt);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the same reader works
        // when a query puts other columns first; _id sits at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UsageDay readEntity(Cursor cursor, int offset) {
        // isNull is checked before each read because getLong and getInt return 0 for SQL NULL,
        // which would erase the difference between absent and zero.
        UsageDay entity = new UsageDay( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // day
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // n
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // updatedAt
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UsageDay entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDay(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setN(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setUpdatedAt(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(UsageDay entity, long rowId) {
        // Gives a freshly inserted object the id SQLite chose, and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UsageDay entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UsageDay entity) {
        // False only while the id is null; unlike getKey, this dereferences the entity, so it must
        // not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
