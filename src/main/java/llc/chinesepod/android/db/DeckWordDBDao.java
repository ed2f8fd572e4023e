/*
 * Maps DeckWordDB objects to and from rows of the DECK_WORD_DB SQLite table through greenDAO's
 * AbstractDao, across twenty-three columns. Each Properties ordinal fixes the column's place in
 * createTable, its cursor column at offset + ordinal and its bind parameter at ordinal + 1.
 * Adding, removing or reordering a field therefore means editing Properties, createTable, both
 * bindValues overloads and both readEntity methods together. The key lives in the _id column, and
 * every other column is nullable text, an integer count or a 0/1 flag.
 */
package llc.chinesepod.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import llc.chinesepod.android.db.model.DeckWordDB;

/**
 * DAO for table "DECK_WORD_DB".
 */
public class DeckWordDBDao extends AbstractDao<DeckWordDB, Long> {

    /**
     * The table name is also written out in createTable and dropTable, so renaming the table means
     * changing all three places.
     */
    public static final String TABLENAME = "DECK_WORD_DB";

    /**
     * Properties of entity DeckWordDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key's Java field is id but its column is named _id. Raw SQL and selection strings
         * must use _id, while QueryBuilder conditions can use Properties.Id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Stored as TEXT because the property type is String. The schema declares no foreign key,
         * so nothing ties this column's values to rows of another table.
         */
        public final static Property DeckLocalId = new Property(1, String.class, "deckLocalId", false, "DECK_LOCAL_ID");
        public final static Property DeckServerId = new Property(2, String.class, "deckServerId", false, "DECK_SERVER_ID");
        public final static Property WordServerId = new Property(3, String.class, "wordServerId", false, "WORD_SERVER_ID");
        public final static Property User_vocabulary_id = new Property(4, String.class, "user_vocabulary_id", false, "USER_VOCABULARY_ID");
        /**
         * A date kept as plain TEXT. The DAO neither parses nor checks it, so its format, and with
         * it how rows sort by this column in SQL, depends on what callers store.
         */
        public final static Property Last_test_date = new Property(5, String.class, "last_test_date", false, "LAST_TEST_DATE");
        public final static Property Vcid = new Property(6, String.class, "vcid", false, "VCID");
        public final static Property Uvid = new Property(7, String.class, "uvid", false, "UVID");
        public final static Property V3Id = new Property(8, String.class, "v3Id", false, "V3_ID");
        public final static Property Audio = new Property(9, String.class, "audio", false, "AUDIO");
        public final static Property Tag = new Property(10, String.class, "tag", false, "TAG");
        public final static Property Target = new Property(11, String.class, "target", false, "TARGET");
        public final static Property Pinyin = new Property(12, String.class, "pinyin", false, "PINYIN");
        public final static Property Source = new Property(13, String.class, "source", false, "SOURCE");
        public final static Property SourceT = new Property(14, String.class, "sourceT", false, "SOURCE_T");
        /**
         * The counts from NEW_COUNT to MASTERED use Integer, so null stays apart from zero. A null
         * is written as SQL NULL and read back as null, not 0.
         */
        public final static Property NewCount = new Property(15, Integer.class, "newCount", false, "NEW_COUNT");
        public final static Property Reviewed = new Property(16, Integer.class, "reviewed", false, "REVIEWED");
        public final static Property Progress = new Property(17, Integer.class, "progress", false, "PROGRESS");
        public final static Property Learned = new Property(18, Integer.class, "learned", false, "LEARNED");
        public final static Property Mastered = new Property(19, Integer.class, "mastered", false, "MASTERED");
        public final static Property AudioUrlCN = new Property(20, String.class, "audioUrlCN", false, "AUDIO_URL_CN");
        public final static Property En = new Property(21, String.class, "en", false, "EN");
        /**
         * The last column, ordinal 22: it binds as parameter 23 and is read from offset + 22.
         */
        public final static Property Synced = new Property(22, Boolean.class, "synced", false, "SYNCED");
    }

    /**
     * Hands the config and session straight to AbstractDao. This class keeps no fields of its own.
     */
    public DeckWordDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS lets repeated calls succeed on an existing table but leaves that table's
        // columns unchanged. Without it, a second call throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // readEntity reads by position, not by name. A cursor over SELECT * on this table maps
        // correctly only while this column order matches the Properties ordinals.
        db.execSQL("CREATE TABLE " + constraint + "\"DECK_WORD_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DECK_LOCAL_ID\" TEXT," + // 1: deckLocalId
                "\"DECK_SERVER_ID\" TEXT," + // 2: deckServerId
                "\"WORD_SERVER_ID\" TEXT," + // 3: wordServerId
                "\"USER_VOCABULARY_ID\" TEXT," + // 4: user_vocabulary_id
                "\"LAST_TEST_DATE\" TEXT," + // 5: last_test_date
                "\"VCID\" TEXT," + // 6: vcid
                "\"UVID\" TEXT," + // 7: uvid
                "\"V3_ID\" TEXT," + // 8: v3Id
                "\"AUDIO\" TEXT," + // 9: audio
                "\"TAG\" TEXT," + // 10: tag
                "\"TARGET\" TEXT," + // 11: target
                "\"PINYIN\" TEXT," + // 12: pinyin
                "\"SOURCE\" TEXT," + // 13: source
                "\"SOURCE_T\" TEXT," + // 14: sourceT
                "\"NEW_COUNT\" INTEGER," + // 15: newCount
                "\"REVIEWED\" INTEGER," + // 16: reviewed
                "\"PROGRESS\" INTEGER," + // 17: progress
                "\"LEARNED\" INTEGER," + // 18: learned
                "\"MASTERED\" INTEGER," + // 19: mastered
                "\"AUDIO_URL_CN\" TEXT," + // 20: audioUrlCN
                "\"EN\" TEXT," + // 21: en
                "\"SYNCED\" INTEGER);"); // 22: synced
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Drops the table along with every row. ifExists decides whether a missing table is
        // ignored or makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DECK_WORD_DB\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeckWordDB entity) {
        // Resets all twenty-three parameters to NULL first. The statement may be reused, and any
        // field skipped below for being null must not inherit the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so an insert lets SQLite choose the row id. A
        // non-null id is inserted as given, and a plain insert of an id already in the table
        // violates the primary key.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String deckLocalId = entity.getDeckLocalId();
        // Strings go to bindString only when non-null, because Android's bindString rejects null.
        // Skipping the call leaves the cleared NULL in place.
        if (deckLocalId != null) {
            stmt.bindString(2, deckLocalId);
        }

        String deckServerId = entity.getDeckServerId();
        if (deckServerId != null) {
            stmt.bindString(3, deckServerId);
        }

        String wordServerId = entity.getWordServerId();
        if (wordServerId != null) {
            stmt.bindString(4, wordServerId);
        }

        String user_vocabulary_id = entity.getUser_vocabulary_id();
        if (user_vocabulary_id != null) {
            stmt.bindString(5, user_vocabulary_id);
        }

        String last_test_date = entity.getLast_test_date();
        if (last_test_date != null) {
            stmt.bindString(6, last_test_date);
        }

        String vcid = entity.getVcid();
        if (vcid != null) {
            stmt.bindString(7, vcid);
        }

        String uvid = entity.getUvid();
        if (uvid != null) {
            stmt.bindString(8, uvid);
        }

        String v3Id = entity.getV3Id();
        if (v3Id != null) {
            stmt.bindString(9, v3Id);
        }

        String audio = entity.getAudio();
        if (audio != null) {
            stmt.bindString(10, audio);
        }

        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(11, tag);
        }

        String target = entity.getTarget();
        if (target != null) {
            stmt.bindString(12, target);
        }

        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(13, pinyin);
        }

        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(14, source);
        }

        String sourceT = entity.getSourceT();
        if (sourceT != null) {
            stmt.bindString(15, sourceT);
        }

        // Integer values are widened to long for bindLong and stored as INTEGER. readEntity
        // narrows them back with getInt, which loses nothing because each value started as an
        // Integer.
        Integer newCount = entity.getNewCount();
        if (newCount != null) {
            stmt.bindLong(16, newCount);
        }

        Integer reviewed = entity.getReviewed();
        if (reviewed != null) {
            stmt.bindLong(17, reviewed);
        }

        Integer progress = entity.getProgress();
        if (progress != null) {
            stmt.bindLong(18, progress);
        }

        Integer learned = entity.getLearned();
        if (learned != null) {
            stmt.bindLong(19, learned);
        }

        Integer mastered = entity.getMastered();
        if (mastered != null) {
            stmt.bindLong(20, mastered);
        }

        String audioUrlCN = entity.getAudioUrlCN();
        if (audioUrlCN != null) {
            stmt.bindString(21, audioUrlCN);
        }

        String en = entity.getEn();
        if (en != null) {
            stmt.bindString(22, en);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // Parameter 23 is the last. It binds 1 for true and 0 for false; a null binds nothing,
            // which leaves NULL.
            stmt.bindLong(23, synced ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeckWordDB entity) {
        // Identical to the DatabaseStatement overload above, but for Android's SQLiteStatement. A
        // change to one must be copied to the other, or rows would be written differently
        // depending on which statement type the base class uses.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String deckLocalId = entity.getDeckLocalId();
        if (deckLocalId != null) {
            stmt.bindString(2, deckLocalId);
        }

        String deckServerId = entity.getDeckServerId();
        if (deckServerId != null) {
            stmt.bindString(3, deckServerId);
        }

        String wordServerId = entity.getWordServerId();
        if (wordServerId != null) {
            stmt.bindString(4, wordServerId);
        }

        String user_vocabulary_id = entity.getUser_vocabulary_id();
        if (user_vocabulary_id != null) {
            stmt.bindString(5, user_vocabulary_id);
        }

        String last_test_date = entity.getLast_test_date();
        if (last_test_date != null) {
            stmt.bindString(6, last_test_date);
        }

        String vcid = entity.getVcid();
        if (vcid != null) {
            stmt.bindString(7, vcid);
        }

        String uvid = entity.getUvid();
        if (uvid != null) {
            stmt.bindString(8, uvid);
        }

        String v3Id = entity.getV3Id();
        if (v3Id != null) {
            stmt.bindString(9, v3Id);
        }

        String audio = entity.getAudio();
        if (audio != null) {
            stmt.bindString(10, audio);
        }

        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(11, tag);
        }

        String target = entity.getTarget();
        if (target != null) {
            stmt.bindString(12, target);
        }

        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(13, pinyin);
        }

        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(14, source);
        }

        String sourceT = entity.getSourceT();
        if (sourceT != null) {
            stmt.bindString(15, sourceT);
        }

        Integer newCount = entity.getNewCount();
        if (newCount != null) {
            stmt.bindLong(16, newCount);
        }

        Integer reviewed = entity.getReviewed();
        if (reviewed != null) {
            stmt.bindLong(17, reviewed);
        }

        Integer progress = entity.getProgress();
        if (progress != null) {
            stmt.bindLong(18, progress);
        }

        Integer learned = entity.getLearned();
        if (learned != null) {
            stmt.bindLong(19, learned);
        }

        Integer mastered = entity.getMastered();
        if (mastered != null) {
            stmt.bindLong(20, mastered);
        }

        String audioUrlCN = entity.getAudioUrlCN();
        if (audioUrlCN != null) {
            stmt.bindString(21, audioUrlCN);
        }

        String en = entity.getEn();
        if (en != null) {
            stmt.bindString(22, en);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            stmt.bindLong(23, synced ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from offset + 0 only, matching the ordinal 0 of Properties.Id. A NULL
        // comes back as null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DeckWordDB readEntity(Cursor cursor, int offset) {
        // Creates a fresh DeckWordDB from columns offset to offset + 22, passed to the constructor
        // in ordinal order. With offset 0, the key is column 0 and synced is column 22. The
        // arguments are positional, so reordering the constructor's parameters without changing
        // this call would fill the wrong fields, with no compile error wherever two neighbours are
        // both String.
        DeckWordDB entity = new DeckWordDB( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deckLocalId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deckServerId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // wordServerId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // user_vocabulary_id
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // last_test_date
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // vcid
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // uvid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // v3Id
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // audio
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // tag
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // target
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // pinyin
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // source
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // sourceT
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // newCount
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // reviewed
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // progress
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // learned
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // mastered
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // audioUrlCN
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // en
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0 // synced
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DeckWordDB entity, int offset) {
        // Refreshes an existing object in place, setting all twenty-three fields. A NULL column
        // sets its field to null, so none of the object's earlier values survive.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeckLocalId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeckServerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setWordServerId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUser_vocabulary_id(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLast_test_date(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVcid(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUvid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setV3Id(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAudio(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTag(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTarget(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPinyin(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSource(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSourceT(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setNewCount(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setReviewed(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setProgress(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setLearned(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setMastered(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setAudioUrlCN(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setEn(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        // Any nonzero stored number reads as true, so a value other than the 0 or 1 this class
        // writes still maps to a Boolean.
        entity.setSynced(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(DeckWordDB entity, long rowId) {
        // Stores the SQLite row id in the entity's id field and returns it as the key. After this,
        // hasKey on the same object answers true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DeckWordDB entity) {
        // Returns null both for a null entity and for an entity whose id has not been set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeckWordDB entity) {
        // Needs a non-null entity, unlike getKey. It answers true only once id is set, either by
        // the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Constant true, so the base class may update existing rows of this entity.
        return true;
    }

}
