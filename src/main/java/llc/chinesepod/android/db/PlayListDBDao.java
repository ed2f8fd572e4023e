/*
 * Maps PlayListDB objects to the ten-column PLAY_LIST_DB SQLite table through greenDAO's
 * AbstractDao, keyed by a Long row id. createTable and dropTable manage the schema. The two
 * bindValues overloads copy entity fields into statement parameters, and readKey and the
 * readEntity pair rebuild fields from a cursor row. The Properties ordinals, the CREATE TABLE
 * column order, the 1-based bind indices and the cursor offsets share one layout, so adding or
 * moving a column means editing all four places. Integer and Boolean fields are stored in INTEGER
 * columns and String fields in TEXT columns.
 */
package llc.chinesepod.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import llc.chinesepod.android.db.model.PlayListDB;

/**
 * DAO for table "PLAY_LIST_DB".
 */
public class PlayListDBDao extends AbstractDao<PlayListDB, Long> {

    public static final String TABLENAME = "PLAY_LIST_DB";

    /**
     * Properties of entity PlayListDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal n is bound at statement parameter n+1 and read at cursor offset+n, so
         * Lessons_json (ordinal 9) is bound at parameter 10 and read from offset+9.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Course_id = new Property(1, Integer.class, "course_id", false, "COURSE_ID");
        public final static Property Course_title = new Property(2, String.class, "course_title", false, "COURSE_TITLE");
        public final static Property Course_introduction = new Property(3, String.class, "course_introduction", false, "COURSE_INTRODUCTION");
        public final static Property Course_image = new Property(4, String.class, "course_image", false, "COURSE_IMAGE");
        public final static Property Level = new Property(5, String.class, "level", false, "LEVEL");
        /**
         * Count is a String kept in a TEXT column, so the database compares and sorts it as text
         * rather than as a number; for example, "10" sorts before "9".
         */
        public final static Property Count = new Property(6, String.class, "count", false, "COUNT");
        public final static Property Saved = new Property(7, Integer.class, "saved", false, "SAVED");
        /**
         * The Boolean is stored in an INTEGER column as 1 or 0.
         */
        public final static Property Offline = new Property(8, Boolean.class, "offline", false, "OFFLINE");
        public final static Property Lessons_json = new Property(9, String.class, "lessons_json", false, "LESSONS_JSON");
    }

    public PlayListDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table exists; with false,
        // SQLite raises an error for an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PLAY_LIST_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"COURSE_ID\" INTEGER," + // 1: course_id
                "\"COURSE_TITLE\" TEXT," + // 2: course_title
                "\"COURSE_INTRODUCTION\" TEXT," + // 3: course_introduction
                "\"COURSE_IMAGE\" TEXT," + // 4: course_image
                "\"LEVEL\" TEXT," + // 5: level
                "\"COUNT\" TEXT," + // 6: count
                "\"SAVED\" INTEGER," + // 7: saved
                "\"OFFLINE\" INTEGER," + // 8: offline
                "\"LESSONS_JSON\" TEXT);"); // 9: lessons_json
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PLAY_LIST_DB\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PlayListDB entity) {
        // Bindings are cleared first because null fields are skipped rather than bound, leaving
        // those parameters NULL instead of values from the statement's previous use. A null id
        // lets SQLite's AUTOINCREMENT pick a new key on insert.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer course_id = entity.getCourse_id();
        if (course_id != null) {
            // The Integer is widened to long, since the statement binds whole numbers only through
            // bindLong.
            stmt.bindLong(2, course_id);
        }

        String course_title = entity.getCourse_title();
        if (course_title != null) {
            stmt.bindString(3, course_title);
        }

        String course_introduction = entity.getCourse_introduction();
        if (course_introduction != null) {
            stmt.bindString(4, course_introduction);
        }

        String course_image = entity.getCourse_image();
        if (course_image != null) {
            stmt.bindString(5, course_image);
        }

        String level = entity.getLevel();
        if (level != null) {
            stmt.bindString(6, level);
        }

        String count = entity.getCount();
        if (count != null) {
            stmt.bindString(7, count);
        }

        Integer saved = entity.getSaved();
        if (saved != null) {
            stmt.bindLong(8, saved);
        }

        Boolean offline = entity.getOffline();
        if (offline != null) {
            // True is stored as 1 and false as 0, while a null Boolean leaves the column NULL, so
            // all three states stay distinct.
            stmt.bindLong(9, offline ? 1L: 0L);
        }

        String lessons_json = entity.getLessons_json();
        if (lessons_json != null) {
            stmt.bindString(10, lessons_json);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PlayListDB entity) {
        // Same bindings as the Database overload, but on a raw Android SQLiteStatement; the two
        // must stay identical.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer course_id = entity.getCourse_id();
        if (course_id != null) {
            stmt.bindLong(2, course_id);
        }

        String course_title = entity.getCourse_title();
        if (course_title != null) {
            stmt.bindString(3, course_title);
        }

        String course_introduction = entity.getCourse_introduction();
        if (course_introduction != null) {
            stmt.bindString(4, course_introduction);
        }

        String course_image = entity.getCourse_image();
        if (course_image != null) {
            stmt.bindString(5, course_image);
        }

        String level = entity.getLevel();
        if (level != null) {
            stmt.bindString(6, level);
        }

        String count = entity.getCount();
        if (count != null) {
            stmt.bindString(7, count);
        }

        Integer saved = entity.getSaved();
        if (saved != null) {
            stmt.bindLong(8, saved);
        }

        Boolean offline = entity.getOffline();
        if (offline != null) {
            stmt.bindLong(9, offline ? 1L: 0L);
        }

        String lessons_json = entity.getLessons_json();
        if (lessons_json != null) {
            stmt.bindString(10, lessons_json);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset and returns null when the id is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PlayListDB readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row, so with offset 0
        // course_id is column 1 and lessons_json is column 9.
        PlayListDB entity = new PlayListDB( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // course_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // course_title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // course_introduction
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // course_image
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // level
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // count
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // saved
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // offline
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // lessons_json
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PlayListDB entity, int offset) {
        // Fills an existing instance in place, overwriting every field including id; a NULL column
        // sets the field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCourse_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setCourse_title(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCourse_introduction(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCourse_image(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLevel(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCount(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSaved(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        // Any nonzero stored value reads as true, so a row holding 2 in OFFLINE loads as true;
        // this read must agree with the 1/0 written by bindValues.
        entity.setOffline(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setLessons_json(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }

    @Override
    protected final Long updateKeyAfterInsert(PlayListDB entity, long rowId) {
        // rowId is the key SQLite gave the new row, and writing it back lets later getKey and
        // hasKey calls see the entity as stored.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PlayListDB entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PlayListDB entity) {
        // Unlike getKey, this dereferences entity, so the argument must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
