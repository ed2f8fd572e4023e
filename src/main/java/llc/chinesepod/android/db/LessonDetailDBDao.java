/*
 * Maps LessonDetailDB objects to and from rows of the LESSON_DETAIL_DB SQLite table through
 * greenDAO's AbstractDao, across thirty-five columns of strings, integers and longs. Each
 * Properties ordinal is used three ways: as the column's position in createTable, as the cursor
 * column at offset + ordinal in both readEntity methods, and, plus one, as the bind parameter in
 * both bindValues overloads. The base class binds entities for writes, copies the new row id back
 * through updateKeyAfterInsert, and rebuilds objects through readKey and readEntity. The key is
 * the _id column, and all other columns are nullable.
 */
package llc.chinesepod.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import llc.chinesepod.android.db.model.LessonDetailDB;

/**
 * DAO for table "LESSON_DETAIL_DB".
 */
public class LessonDetailDBDao extends AbstractDao<LessonDetailDB, Long> {

    /**
     * A public name for callers. createTable and dropTable spell the table name out themselves, so
     * a rename must touch all three.
     */
    public static final String TABLENAME = "LESSON_DETAIL_DB";

    /**
     * Properties of entity LessonDetailDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Key property: field id, column _id. In QueryBuilder, Properties.Id.eq(5L) becomes a
         * condition on _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Property names keep their underscores, such as v3_id, and each column name is the
         * upper-cased form, such as V3_ID. Raw SQL must use the column name, while QueryBuilder
         * takes the Property constant.
         */
        public final static Property V3_id = new Property(1, String.class, "v3_id", false, "V3_ID");
        /**
         * TITLE through SLUG carry no UNIQUE constraint, and neither does V3_ID. Two rows may
         * share any of these values, and only _id tells rows apart.
         */
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Introduction = new Property(3, String.class, "introduction", false, "INTRODUCTION");
        public final static Property Image = new Property(4, String.class, "image", false, "IMAGE");
        public final static Property Level = new Property(5, String.class, "level", false, "LEVEL");
        public final static Property Slug = new Property(6, String.class, "slug", false, "SLUG");
        /**
         * An ordinary TEXT column. The DAO neither computes nor checks it and stores whatever
         * string the entity holds.
         */
        public final static Property Hash_code = new Property(7, String.class, "hash_code", false, "HASH_CODE");
        public final static Property Series_id = new Property(8, String.class, "series_id", false, "SERIES_ID");
        /**
         * Declared as String, so this column is TEXT and ORDER BY on it compares strings: '9'
         * sorts after '10'.
         */
        public final static Property Publication_timestamp = new Property(9, String.class, "publication_timestamp", false, "PUBLICATION_TIMESTAMP");
        /**
         * FREE, BOOKMARKED and STUDIED are Integer, not Boolean. They are stored as whatever
         * number is set, without being normalised to 0 or 1, so a query must test the number
         * itself.
         */
        public final static Property Free = new Property(10, Integer.class, "free", false, "FREE");
        public final static Property Bookmarked = new Property(11, Integer.class, "bookmarked", false, "BOOKMARKED");
        public final static Property Studied = new Property(12, Integer.class, "studied", false, "STUDIED");
        /**
         * VIDEO through REVIEW_MP3 and VIDEO_PATH through IMG_PATH are independent TEXT columns.
         * The DAO never keeps them in step, so setting one changes no other.
         */
        public final static Property Video = new Property(13, String.class, "video", false, "VIDEO");
        public final static Property Sources = new Property(14, String.class, "sources", false, "SOURCES");
        public final static Property Mp3_public = new Property(15, String.class, "mp3_public", false, "MP3_PUBLIC");
        public final static Property High_quality_mp3 = new Property(16, String.class, "high_quality_mp3", false, "HIGH_QUALITY_MP3");
        public final static Property Radio_quality_mp3 = new Property(17, String.class, "radio_quality_mp3", false, "RADIO_QUALITY_MP3");
        public final static Property Dialogue_mp3 = new Property(18, String.class, "dialogue_mp3", false, "DIALOGUE_MP3");
        public final static Property Review_mp3 = new Property(19, String.class, "review_mp3", false, "REVIEW_MP3");
        public final static Property VideoPath = new Property(20, String.class, "videoPath", false, "VIDEO_PATH");
        public final static Property VideoSourceUrl = new Property(21, String.class, "videoSourceUrl", false, "VIDEO_SOURCE_URL");
        public final static Property LessonPath = new Property(22, String.class, "lessonPath", false, "LESSON_PATH");
        public final static Property DialoguePath = new Property(23, String.class, "dialoguePath", false, "DIALOGUE_PATH");
        public final static Property ReviewPath = new Property(24, String.class, "reviewPath", false, "REVIEW_PATH");
        public final static Property ImgPath = new Property(25, String.class, "imgPath", false, "IMG_PATH");
        /**
         * The four *_json_string columns hold JSON as plain TEXT. The DAO neither parses nor
         * validates them, so malformed text is stored and returned unchanged, and any parse
         * failure appears only where callers parse it.
         */
        public final static Property Vocabulary_json_string = new Property(26, String.class, "vocabulary_json_string", false, "VOCABULARY_JSON_STRING");
        public final static Property Dialogue_json_string = new Property(27, String.class, "dialogue_json_string", false, "DIALOGUE_JSON_STRING");
        public final static Property Expansion_json_string = new Property(28, String.class, "expansion_json_string", false, "EXPANSION_JSON_STRING");
        public final static Property Grammar_json_string = new Property(29, String.class, "grammar_json_string", false, "GRAMMAR_JSON_STRING");
        public final static Property Media_status = new Property(30, Integer.class, "media_status", false, "MEDIA_STATUS");
        /**
         * MEDIA_STATUS is an Integer read with getInt. MEDIA_PROGRESS and MEDIA_LENGTH are Long
         * and go through bindLong and getLong unchanged, so a value such as 5000000000 survives
         * the round trip only in these two.
         */
        public final static Property Media_progress = new Property(31, Long.class, "media_progress", false, "MEDIA_PROGRESS");
        public final static Property Media_length = new Property(32, Long.class, "media_length", false, "MEDIA_LENGTH");
        public final static Property Last_play = new Property(33, String.class, "last_play", false, "LAST_PLAY");
        /**
         * The last property, ordinal 34: bind parameter 35 and cursor column offset + 34. Its
         * column is LAST_PKAY_URL exactly as spelled, and SQL against it must use that spelling.
         */
        public final static Property Last_pkay_url = new Property(34, String.class, "last_pkay_url", false, "LAST_PKAY_URL");
    }

    /**
     * Passes both arguments unchanged to AbstractDao. This DAO holds no fields of its own, so all
     * of its state lives in the base class.
     */
    public LessonDetailDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, a second call is harmless, but a table from an older schema keeps
        // its old columns. With it false, execSQL throws when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id lacks NOT NULL and a default, so a row with all fields null is
        // accepted. readEntity must therefore tolerate NULL in every column, which it does with
        // isNull checks.
        db.execSQL("CREATE TABLE " + constraint + "\"LESSON_DETAIL_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"V3_ID\" TEXT," + // 1: v3_id
                "\"TITLE\" TEXT," + // 2: title
                "\"INTRODUCTION\" TEXT," + // 3: introduction
                "\"IMAGE\" TEXT," + // 4: image
                "\"LEVEL\" TEXT," + // 5: level
                "\"SLUG\" TEXT," + // 6: slug
                "\"HASH_CODE\" TEXT," + // 7: hash_code
                "\"SERIES_ID\" TEXT," + // 8: series_id
                "\"PUBLICATION_TIMESTAMP\" TEXT," + // 9: publication_timestamp
                "\"FREE\" INTEGER," + // 10: free
                "\"BOOKMARKED\" INTEGER," + // 11: bookmarked
                "\"STUDIED\" INTEGER," + // 12: studied
                "\"VIDEO\" TEXT," + // 13: video
                "\"SOURCES\" TEXT," + // 14: sources
                "\"MP3_PUBLIC\" TEXT," + // 15: mp3_public
                "\"HIGH_QUALITY_MP3\" TEXT," + // 16: high_quality_mp3
                "\"RADIO_QUALITY_MP3\" TEXT," + // 17: radio_quality_mp3
                "\"DIALOGUE_MP3\" TEXT," + // 18: dialogue_mp3
                "\"REVIEW_MP3\" TEXT," + // 19: review_mp3
                "\"VIDEO_PATH\" TEXT," + // 20: videoPath
                "\"VIDEO_SOURCE_URL\" TEXT," + // 21: videoSourceUrl
                "\"LESSON_PATH\" TEXT," + // 22: lessonPath
                "\"DIALOGUE_PATH\" TEXT," + // 23: dialoguePath
                "\"REVIEW_PATH\" TEXT," + // 24: reviewPath
                "\"IMG_PATH\" TEXT," + // 25: imgPath
                "\"VOCABULARY_JSON_STRING\" TEXT," + // 26: vocabulary_json_string
                "\"DIALOGUE_JSON_STRING\" TEXT," + // 27: dialogue_json_string
                "\"EXPANSION_JSON_STRING\" TEXT," + // 28: expansion_json_string
                "\"GRAMMAR_JSON_STRING\" TEXT," + // 29: grammar_json_string
                "\"MEDIA_STATUS\" INTEGER," + // 30: media_status
                "\"MEDIA_PROGRESS\" INTEGER," + // 31: media_progress
                "\"MEDIA_LENGTH\" INTEGER," + // 32: media_length
                "\"LAST_PLAY\" TEXT," + // 33: last_play
                "\"LAST_PKAY_URL\" TEXT);"); // 34: last_pkay_url
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Deletes the whole table and its rows. Passing ifExists true turns an absent table into a
        // no-op instead of an exception from execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LESSON_DETAIL_DB\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LessonDetailDB entity) {
        // Clears all thirty-five parameters before binding. A cached statement keeps the values
        // from its previous use, and the null checks below skip fields rather than binding NULL
        // explicitly.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // With id null, parameter 1 stays NULL and SQLite generates the row id on insert.
            // AUTOINCREMENT makes that id larger than any ever used in the table, so the ids of
            // deleted rows are not handed out again.
            stmt.bindLong(1, id);
        }

        String v3_id = entity.getV3_id();
        if (v3_id != null) {
            // Null strings are skipped rather than passed to bindString, which does not accept
            // null on Android. The cleared NULL then goes into the column.
            stmt.bindString(2, v3_id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String introduction = entity.getIntroduction();
        if (introduction != null) {
            stmt.bindString(4, introduction);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(5, image);
        }

        String level = entity.getLevel();
        if (level != null) {
            stmt.bindString(6, level);
        }

        String slug = entity.getSlug();
        if (slug != null) {
            stmt.bindString(7, slug);
        }

        String hash_code = entity.getHash_code();
        if (hash_code != null) {
            stmt.bindString(8, hash_code);
        }

        String series_id = entity.getSeries_id();
        if (series_id != null) {
            stmt.bindString(9, series_id);
        }

        String publication_timestamp = entity.getPublication_timestamp();
        if (publication_timestamp != null) {
            stmt.bindString(10, publication_timestamp);
        }

        Integer free = entity.getFree();
        if (free != null) {
            // Integer values widen to long for bindLong. A free value of 1 is stored as the
            // INTEGER 1 and read back by getInt as 1.
            stmt.bindLong(11, free);
        }

        Integer bookmarked = entity.getBookmarked();
        if (bookmarked != null) {
            stmt.bindLong(12, bookmarked);
        }

        Integer studied = entity.getStudied();
        if (studied != null) {
            stmt.bindLong(13, studied);
        }

        String video = entity.getVideo();
        if (video != null) {
            // Each index equals the Properties ordinal plus one: Video has ordinal 13, so it binds
            // as parameter 14.
            stmt.bindString(14, video);
        }

        String sources = entity.getSources();
        if (sources != null) {
            stmt.bindString(15, sources);
        }

        String mp3_public = entity.getMp3_public();
        if (mp3_public != null) {
            stmt.bindString(16, mp3_public);
        }

        String high_quality_mp3 = entity.getHigh_quality_mp3();
        if (high_quality_mp3 != null) {
            stmt.bindString(17, high_quality_mp3);
        }

        String radio_quality_mp3 = entity.getRadio_quality_mp3();
        if (radio_quality_mp3 != null) {
            stmt.bindString(18, radio_quality_mp3);
        }

        String dialogue_mp3 = entity.getDialogue_mp3();
        if (dialogue_mp3 != null) {
            stmt.bindString(19, dialogue_mp3);
        }

        String review_mp3 = entity.getReview_mp3();
        if (review_mp3 != null) {
            stmt.bindString(20, review_mp3);
        }

        String videoPath = entity.getVideoPath();
        if (videoPath != null) {
            stmt.bindString(21, videoPath);
        }

        String videoSourceUrl = entity.getVideoSourceUrl();
        if (videoSourceUrl != null) {
            stmt.bindString(22, videoSourceUrl);
        }

        String lessonPath = entity.getLessonPath();
        if (lessonPath != null) {
            stmt.bindString(23, lessonPath);
        }

        String dialoguePath = entity.getDialoguePath();
        if (dialoguePath != null) {
            stmt.bindString(24, dialoguePath);
        }

        String reviewPath = entity.getReviewPath();
        if (reviewPath != null) {
            stmt.bindString(25, reviewPath);
        }

        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(26, imgPath);
        }

        String vocabulary_json_string = entity.getVocabulary_json_string();
        if (vocabulary_json_string != null) {
            // Bound as the exact string the entity holds. It needs no escaping because it is
            // passed as a parameter rather than pasted into the SQL.
            stmt.bindString(27, vocabulary_json_string);
        }

        String dialogue_json_string = entity.getDialogue_json_string();
        if (dialogue_json_string != null) {
            stmt.bindString(28, dialogue_json_string);
        }

        String expansion_json_string = entity.getExpansion_json_string();
        if (expansion_json_string != null) {
            stmt.bindString(29, expansion_json_string);
        }

        String grammar_json_string = entity.getGrammar_json_string();
        if (grammar_json_string != null) {
            stmt.bindString(30, grammar_json_string);
        }

        Integer media_status = entity.getMedia_status();
        if (media_status != null) {
            stmt.bindLong(31, media_status);
        }

        Long media_progress = entity.getMedia_progress();
        if (media_progress != null) {
            stmt.bindLong(32, media_progress);
        }

        Long media_length = entity.getMedia_length();
        if (media_length != null) {
            stmt.bindLong(33, media_length);
        }

        String last_play = entity.getLast_play();
        if (last_play != null) {
            stmt.bindString(34, last_play);
        }

        String last_pkay_url = entity.getLast_pkay_url();
        if (last_pkay_url != null) {
            // Parameter 35 is the last placeholder. Another column in Properties would need a
            // matching bind here and in the SQLiteStatement overload.
            stmt.bindString(35, last_pkay_url);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LessonDetailDB entity) {
        // The same sequence for Android's SQLiteStatement. It must bind the same thirty-five
        // indexes as the DatabaseStatement overload, because which overload runs depends on the
        // statement type the base class holds.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String v3_id = entity.getV3_id();
        if (v3_id != null) {
            stmt.bindString(2, v3_id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String introduction = entity.getIntroduction();
        if (introduction != null) {
            stmt.bindString(4, introduction);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(5, image);
        }

        String level = entity.getLevel();
        if (level != null) {
            stmt.bindString(6, level);
        }

        String slug = entity.getSlug();
        if (slug != null) {
            stmt.bindString(7, slug);
        }

        String hash_code = entity.getHash_code();
        if (hash_code != null) {
            stmt.bindString(8, hash_code);
        }

        String series_id = entity.getSeries_id();
        if (series_id != null) {
            stmt.bindString(9, series_id);
        }

        String publication_timestamp = entity.getPublication_timestamp();
        if (publication_timestamp != null) {
            stmt.bindString(10, publication_timestamp);
        }

        Integer free = entity.getFree();
        if (free != null) {
            stmt.bindLong(11, free);
        }

        Integer bookmarked = entity.getBookmarked();
        if (bookmarked != null) {
            stmt.bindLong(12, bookmarked);
        }

        Integer studied = entity.getStudied();
        if (studied != null) {
            stmt.bindLong(13, studied);
        }

        String video = entity.getVideo();
        if (video != null) {
            stmt.bindString(14, video);
        }

        String sources = entity.getSources();
        if (sources != null) {
            stmt.bindString(15, sources);
        }

        String mp3_public = entity.getMp3_public();
        if (mp3_public != null) {
            stmt.bindString(16, mp3_public);
        }

        String high_quality_mp3 = entity.getHigh_quality_mp3();
        if (high_quality_mp3 != null) {
            stmt.bindString(17, high_quality_mp3);
        }

        String radio_quality_mp3 = entity.getRadio_quality_mp3();
        if (radio_quality_mp3 != null) {
            stmt.bindString(18, radio_quality_mp3);
        }

        String dialogue_mp3 = entity.getDialogue_mp3();
        if (dialogue_mp3 != null) {
            stmt.bindString(19, dialogue_mp3);
        }

        String review_mp3 = entity.getReview_mp3();
        if (review_mp3 != null) {
            stmt.bindString(20, review_mp3);
        }

        String videoPath = entity.getVideoPath();
        if (videoPath != null) {
            stmt.bindString(21, videoPath);
        }

        String videoSourceUrl = entity.getVideoSourceUrl();
        if (videoSourceUrl != null) {
            stmt.bindString(22, videoSourceUrl);
        }

        String lessonPath = entity.getLessonPath();
        if (lessonPath != null) {
            stmt.bindString(23, lessonPath);
        }

        String dialoguePath = entity.getDialoguePath();
        if (dialoguePath != null) {
            stmt.bindString(24, dialoguePath);
        }

        String reviewPath = entity.getReviewPath();
        if (reviewPath != null) {
            stmt.bindString(25, reviewPath);
        }

        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(26, imgPath);
        }

        String vocabulary_json_string = entity.getVocabulary_json_string();
        if (vocabulary_json_string != null) {
            stmt.bindString(27, vocabulary_json_string);
        }

        String dialogue_json_string = entity.getDialogue_json_string();
        if (dialogue_json_string != null) {
            stmt.bindString(28, dialogue_json_string);
        }

        String expansion_json_string = entity.getExpansion_json_string();
        if (expansion_json_string != null) {
            stmt.bindString(29, expansion_json_string);
        }

        String grammar_json_string = entity.getGrammar_json_string();
        if (grammar_json_string != null) {
            stmt.bindString(30, grammar_json_string);
        }

        Integer media_status = entity.getMedia_status();
        if (media_status != null) {
            stmt.bindLong(31, media_status);
        }

        Long media_progress = entity.getMedia_progress();
        if (media_progress != null) {
            stmt.bindLong(32, media_progress);
        }

        Long media_length = entity.getMedia_length();
        if (media_length != null) {
            stmt.bindLong(33, media_length);
        }

        String last_play = entity.getLast_play();
        if (last_play != null) {
            stmt.bindString(34, last_play);
        }

        String last_pkay_url = entity.getLast_pkay_url();
        if (last_pkay_url != null) {
            stmt.bindString(35, last_pkay_url);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key at offset + 0 without building the entity. A NULL yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LessonDetailDB readEntity(Cursor cursor, int offset) {
        // Builds a new LessonDetailDB from columns offset to offset + 34 by passing thirty-five
        // positional arguments in ordinal order. With offset 0, title comes from column 2, free
        // from column 10 and last_pkay_url from column 34. Many neighbouring arguments are String,
        // so swapping two of them here or in the constructor compiles without error yet fills the
        // wrong fields.
        LessonDetailDB entity = new LessonDetailDB( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // v3_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // introduction
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // image
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // level
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // slug
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // hash_code
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // series_id
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // publication_timestamp
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // free
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // bookmarked
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // studied
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // video
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // sources
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // mp3_public
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // high_quality_mp3
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // radio_quality_mp3
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // dialogue_mp3
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // review_mp3
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // videoPath
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // videoSourceUrl
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // lessonPath
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // dialoguePath
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // reviewPath
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // imgPath
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // vocabulary_json_string
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // dialogue_json_string
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // expansion_json_string
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // grammar_json_string
            cursor.isNull(offset + 30) ? null : cursor.getInt(offset + 30), // media_status
            cursor.isNull(offset + 31) ? null : cursor.getLong(offset + 31), // media_progress
            cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32), // media_length
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // last_play
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34) // last_pkay_url
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LessonDetailDB entity, int offset) {
        // Overwrites all thirty-five fields of an existing object in the same column order as the
        // constructor call above. A NULL column clears its field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setV3_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIntroduction(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLevel(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSlug(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setHash_code(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSeries_id(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPublication_timestamp(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // The three Integer flags come back through getInt as the stored numbers, so a stored 2
        // reads back as 2.
        entity.setFree(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setBookmarked(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setStudied(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setVideo(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSources(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setMp3_public(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setHigh_quality_mp3(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRadio_quality_mp3(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDialogue_mp3(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setReview_mp3(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setVideoPath(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setVideoSourceUrl(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setLessonPath(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setDialoguePath(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setReviewPath(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setImgPath(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setVocabulary_json_string(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setDialogue_json_string(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setExpansion_json_string(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setGrammar_json_string(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setMedia_status(cursor.isNull(offset + 30) ? null : cursor.getInt(offset + 30));
        // getLong matches the Long type of media_progress and media_length, so 64-bit values such
        // as 5000000000 come back intact.
        entity.setMedia_progress(cursor.isNull(offset + 31) ? null : cursor.getLong(offset + 31));
        entity.setMedia_length(cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32));
        entity.setLast_play(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        // The last column read. A change to the column count must update this method, the
        // constructor call above and both bindValues overloads together.
        entity.setLast_pkay_url(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
    }

    @Override
    protected final Long updateKeyAfterInsert(LessonDetailDB entity, long rowId) {
        // Writes the SQLite row id into the entity's id and returns it as the key. Later updates
        // and deletes of the same object then use this key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LessonDetailDB entity) {
        // Returns null both for a null entity and for an entity whose id is unset.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LessonDetailDB entity) {
        // Requires a non-null entity. It answers false until id is set, either by the caller or by
        // updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Constant true, so the base class treats lesson rows as updatable.
        return true;
    }

}
