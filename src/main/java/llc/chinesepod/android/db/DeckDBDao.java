/*
 * Maps DeckDB objects to and from rows of the DECK_DB SQLite table through greenDAO's AbstractDao.
 * Each Properties entry has a zero-based ordinal, and that ordinal sets four things that must be
 * edited together: the column's position in createTable, its cursor column at offset + ordinal in
 * readEntity, and its bind parameter at ordinal + 1 in bindValues. The base class calls bindValues
 * to write an entity, updateKeyAfterInsert to copy the new row id back, and readKey or readEntity
 * to rebuild objects from query results. LOCAL_ID is the only key column, and every other column
 * accepts NULL.
 */
package llc.chinesepod.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import llc.chinesepod.android.db.model.DeckDB;

/**
 * DAO for table "DECK_DB".
 */
public class DeckDBDao extends AbstractDao<DeckDB, Long> {

    public static final String TABLENAME = "DECK_DB";

    /**
     * Properties of entity DeckDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only property flagged as primary key (fourth argument true), at ordinal 0. That is
         * why readKey reads column offset + 0 and bindValues binds this value as parameter 1.
         */
        public final static Property LocalId = new Property(0, Long.class, "localId", true, "LOCAL_ID");
        public final static Property Id = new Property(1, String.class, "id", false, "ID");
        public final static Property Tag = new Property(2, String.class, "tag", false, "TAG");
        public final static Property Volume = new Property(3, Integer.class, "volume", false, "VOLUME");
        public final static Property Reviewed_count = new Property(4, Integer.class, "reviewed_count", false, "REVIEWED_COUNT");
        public final static Property Learned_count = new Property(5, Integer.class, "learned_count", false, "LEARNED_COUNT");
        public final static Property Mastered_count = new Property(6, Integer.class, "mastered_count", false, "MASTERED_COUNT");
        /**
         * A Boolean kept in an INTEGER column: ordinal 7 binds as parameter 8 and is read from
         * column offset + 7.
         */
        public final static Property Synced = new Property(7, Boolean.class, "synced", false, "SYNCED");
    }

    public DeckDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, execSQL throws if DECK_DB already exists. With it true, an
        // existing table is kept as it is, so columns added here later never reach a database
        // created earlier.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DECK_DB\" (" + //
                "\"LOCAL_ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: localId
                "\"ID\" TEXT," + // 1: id
                "\"TAG\" TEXT," + // 2: tag
                "\"VOLUME\" INTEGER," + // 3: volume
                "\"REVIEWED_COUNT\" INTEGER," + // 4: reviewed_count
                "\"LEARNED_COUNT\" INTEGER," + // 5: learned_count
                "\"MASTERED_COUNT\" INTEGER," + // 6: mastered_count
                "\"SYNCED\" INTEGER);"); // 7: synced
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, execSQL throws when DECK_DB is absent; with it true, that case is
        // ignored.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DECK_DB\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeckDB entity) {
        // A prepared statement keeps its earlier bindings until cleared. Without this, a null
        // field, which is skipped below, would reuse the value bound for the previous entity
        // instead of being written as NULL.
        stmt.clearBindings();
        Long localId = entity.getLocalId();
        // A null localId stays unbound and is written as NULL, so SQLite assigns a fresh row id to
        // the INTEGER PRIMARY KEY. AUTOINCREMENT keeps new ids above any id used before, even
        // after rows are deleted.
        if (localId != null) {
            stmt.bindLong(1, localId);
        }

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(2, id);
        }

        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(3, tag);
        }

        Integer volume = entity.getVolume();
        if (volume != null) {
            stmt.bindLong(4, volume);
        }

        Integer reviewed_count = entity.getReviewed_count();
        if (reviewed_count != null) {
            stmt.bindLong(5, reviewed_count);
        }

        Integer learned_count = entity.getLearned_count();
        if (learned_count != null) {
            stmt.bindLong(6, learned_count);
        }

        Integer mastered_count = entity.getMastered_count();
        if (mastered_count != null) {
            stmt.bindLong(7, mastered_count);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // Writes 1 for true and 0 for false. A null synced stays unbound and is stored as
            // NULL, which is distinct from false.
            stmt.bindLong(8, synced ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeckDB entity) {
        stmt.clearBindings();
        Long localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindLong(1, localId);
        }

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(2, id);
        }

        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(3, tag);
        }

        Integer volume = entity.getVolume();
        if (volume != null) {
            stmt.bindLong(4, volume);
        }

        Integer reviewed_count = entity.getReviewed_count();
        if (reviewed_count != null) {
            stmt.bindLong(5, reviewed_count);
        }

        Integer learned_count = entity.getLearned_count();
        if (learned_count != null) {
            stmt.bindLong(6, learned_count);
        }

        Integer mastered_count = entity.getMastered_count();
        if (mastered_count != null) {
            stmt.bindLong(7, mastered_count);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            stmt.bindLong(8, synced ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset and returns null when it is NULL, so an absent key
        // is never mistaken for a real id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DeckDB readEntity(Cursor cursor, int offset) {
        // Builds a new entity from eight consecutive columns starting at offset. With offset 0 it
        // reads columns 0 to 7. With offset 3, localId comes from column 3 and synced from column
        // 10.
        DeckDB entity = new DeckDB( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // localId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // tag
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // volume
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // reviewed_count
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // learned_count
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // mastered_count
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0 // synced
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DeckDB entity, int offset) {
        entity.setLocalId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTag(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVolume(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setReviewed_count(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setLearned_count(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setMastered_count(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        // Any nonzero stored number reads back as true, not only the 1 that bindValues writes.
        entity.setSynced(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(DeckDB entity, long rowId) {
        // Puts the row id that SQLite assigned into localId, so the object now has a key, and
        // returns that id to the base class.
        entity.setLocalId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DeckDB entity) {
        if(entity != null) {
            return entity.getLocalId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeckDB entity) {
        // Unlike getKey, this expects a non-null entity. It answers false while localId is null.
        return entity.getLocalId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Constant true, so the base class treats DeckDB rows as updatable rather than read-only.
        return true;
    }

}
