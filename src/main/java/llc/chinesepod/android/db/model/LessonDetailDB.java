/*
 * Holds one lesson kept on the device as a plain object: server metadata, media URLs, local file
 * paths, four lesson tabs as text and playback fields. The full constructor sets all 35 fields by
 * position. The two-argument constructor builds a fresh row from a LessonDetail and a
 * LibraryLesson. It prefers the detail's value for four media fields and leaves local paths, tabs
 * and playback fields null for later setters. The sources value is stored as Gson JSON text, so
 * anything that needs it as an object must parse it back into LessonDetail.Sources.
 */
package llc.chinesepod.android.db.model;

import com.google.gson.Gson;

import llc.chinesepod.android.models.chinesepod.lessons.LessonDetail;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;

/**
 * A lesson kept on the device: its details, the local paths of downloaded files, the lesson tabs as
 * JSON text (read back when offline) and the last playback state. v3_id holds the lesson's id.
 */
public class LessonDetailDB {
    /**
     * Local row key, separate from the lesson's server id in v3_id.
     */
    private Long id;

    private String v3_id;

    private String title;

    private String introduction;

    private String image;

    private String level;

    private String slug;

    private String hash_code;

    private String series_id;

    private String publication_timestamp;

    /**
     * free, bookmarked and studied are Integers copied as the library entry returns them, so each
     * can be null and must be checked before unboxing.
     */
    private Integer free;

    private Integer bookmarked;

    private Integer studied;

    private String video;

    /**
     * JSON text of a LessonDetail.Sources, or null when neither the detail nor the library entry
     * had sources.
     */
    private String sources;

    private String mp3_public;

    /**
     * The two-argument constructor does not assign this, so it stays null unless it is set through
     * a setter or the full constructor.
     */
    private String high_quality_mp3;

    /**
     * In the two-argument constructor this comes from the library entry only, never from the
     * detail.
     */
    private String radio_quality_mp3;

    private String dialogue_mp3;

    private String review_mp3;

    /**
     * videoPath through imgPath start null in the two-argument constructor; they are filled only
     * through setters or the full constructor.
     */
    private String videoPath;

    private String videoSourceUrl;

    private String lessonPath;

    private String dialoguePath;

    private String reviewPath;

    private String imgPath;

    /**
     * The four *_json_string fields also start null there, so a null means the tab has not been
     * stored yet.
     */
    private String vocabulary_json_string;

    private String dialogue_json_string;

    private String expansion_json_string;

    private String grammar_json_string;

    /**
     * media_status through last_pkay_url are never filled from lesson data; only the full
     * constructor or setters give them values.
     */
    private Integer media_status;

    private Long media_progress;

    private Long media_length;

    private String last_play;

    private String last_pkay_url;

    public Long getId() {
        return this.id;
    }

    public String getV3_id() {
        return this.v3_id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getIntroduction() {
        return this.introduction;
    }

    public String getImage() {
        return this.image;
    }

    public String getLevel() {
        return this.level;
    }

    public String getSlug() {
        return this.slug;
    }

    public String getHash_code() {
        return this.hash_code;
    }

    public String getSeries_id() {
        return this.series_id;
    }

    public String getPublication_timestamp() {
        return this.publication_timestamp;
    }

    public Integer getFree() {
        return this.free;
    }

    public Integer getBookmarked() {
        return this.bookmarked;
    }

    public Integer getStudied() {
        return this.studied;
    }

    public String getVideo() {
        return this.video;
    }

    public String getSources() {
        return this.sources;
    }

    public String getMp3_public() {
        return this.mp3_public;
    }

    public String getHigh_quality_mp3() {
        return this.high_quality_mp3;
    }

    public String getRadio_quality_mp3() {
        return this.radio_quality_mp3;
    }

    public String getDialogue_mp3() {
        return this.dialogue_mp3;
    }

    public String getReview_mp3() {
        return this.review_mp3;
    }

    public String getVideoPath() {
        return this.videoPath;
    }

    public String getVideoSourceUrl() {
        return this.videoSourceUrl;
    }

    public String getLessonPath() {
        return this.lessonPath;
    }

    public String getDialoguePath() {
        return this.dialoguePath;
    }

    public String getReviewPath() {
        return this.reviewPath;
    }

    public String getImgPath() {
        return this.imgPath;
    }

    public String getVocabulary_json_string() {
        return this.vocabulary_json_string;
    }

    public String getDialogue_json_string() {
        return this.dialogue_json_string;
    }

    public String getExpansion_json_string() {
        return this.expansion_json_string;
    }

    public String getGrammar_json_string() {
        return this.grammar_json_string;
    }

    public Integer getMedia_status() {
        return this.media_status;
    }

    public Long getMedia_progress() {
        return this.media_progress;
    }

    public Long getMedia_length() {
        return this.media_length;
    }

    public String getLast_play() {
        return this.last_play;
    }

    public String getLast_pkay_url() {
        return this.last_pkay_url;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setV3_id(String v3_id) {
        this.v3_id = v3_id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setHash_code(String hash_code) {
        this.hash_code = hash_code;
    }

    public void setSeries_id(String series_id) {
        this.series_id = series_id;
    }

    public void setPublication_timestamp(String publication_timestamp) {
        this.publication_timestamp = publication_timestamp;
    }

    public void setFree(Integer free) {
        this.free = free;
    }

    public void setBookmarked(Integer bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setStudied(Integer studied) {
        this.studied = studied;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }

    public void setMp3_public(String mp3_public) {
        this.mp3_public = mp3_public;
    }

    public void setHigh_quality_mp3(String high_quality_mp3) {
        this.high_quality_mp3 = high_quality_mp3;
    }

    public void setRadio_quality_mp3(String radio_quality_mp3) {
        this.radio_quality_mp3 = radio_quality_mp3;
    }

    public void setDialogue_mp3(String dialogue_mp3) {
        this.dialogue_mp3 = dialogue_mp3;
    }

    public void setReview_mp3(String review_mp3) {
        this.review_mp3 = review_mp3;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoSourceUrl(String videoSourceUrl) {
        this.videoSourceUrl = videoSourceUrl;
    }

    public void setLessonPath(String lessonPath) {
        this.lessonPath = lessonPath;
    }

    public void setDialoguePath(String dialoguePath) {
        this.dialoguePath = dialoguePath;
    }

    public void setReviewPath(String reviewPath) {
        this.reviewPath = reviewPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setVocabulary_json_string(String vocabulary_json_string) {
        this.vocabulary_json_string = vocabulary_json_string;
    }

    public void setDialogue_json_string(String dialogue_json_string) {
        this.dialogue_json_string = dialogue_json_string;
    }

    public void setExpansion_json_string(String expansion_json_string) {
        this.expansion_json_string = expansion_json_string;
    }

    public void setGrammar_json_string(String grammar_json_string) {
        this.grammar_json_string = grammar_json_string;
    }

    public void setMedia_status(Integer media_status) {
        this.media_status = media_status;
    }

    public void setMedia_progress(Long media_progress) {
        this.media_progress = media_progress;
    }

    public void setMedia_length(Long media_length) {
        this.media_length = media_length;
    }

    public void setLast_play(String last_play) {
        this.last_play = last_play;
    }

    public void setLast_pkay_url(String last_pkay_url) {
        this.last_pkay_url = last_pkay_url;
    }

    /**
     * Sets all 35 fields in declaration order; most parameters are Strings, so a wrong argument
     * order compiles silently.
     */
    public LessonDetailDB(Long id, String v3_id, String title, String introduction, String image, String level, String slug, String hash_code, String series_id, String publication_timestamp, Integer free, Integer bookmarked, Integer studied, String video, String sources, String mp3_public, String high_quality_mp3, String radio_quality_mp3, String dialogue_mp3, String review_mp3, String videoPath, String videoSourceUrl, String lessonPath, String dialoguePath, String reviewPath, String imgPath, String vocabulary_json_string, String dialogue_json_string, String expansion_json_string, String grammar_json_string, Integer media_status, Long media_progress, Long media_length, String last_play, String last_pkay_url) {
        this.id = id;
        this.v3_id = v3_id;
        this.title = title;
        this.introduction = introduction;
        this.image = image;
        this.level = level;
        this.slug = slug;
        this.hash_code = hash_code;
        this.series_id = series_id;
        this.publication_timestamp = publication_timestamp;
        this.free = free;
        this.bookmarked = bookmarked;
        this.studied = studied;
        this.video = video;
        this.sources = sources;
        this.mp3_public = mp3_public;
        this.high_quality_mp3 = high_quality_mp3;
        this.radio_quality_mp3 = radio_quality_mp3;
        this.dialogue_mp3 = dialogue_mp3;
        this.review_mp3 = review_mp3;
        this.videoPath = videoPath;
        this.videoSourceUrl = videoSourceUrl;
        this.lessonPath = lessonPath;
        this.dialoguePath = dialoguePath;
        this.reviewPath = reviewPath;
        this.imgPath = imgPath;
        this.vocabulary_json_string = vocabulary_json_string;
        this.dialogue_json_string = dialogue_json_string;
        this.expansion_json_string = expansion_json_string;
        this.grammar_json_string = grammar_json_string;
        this.media_status = media_status;
        this.media_progress = media_progress;
        this.media_length = media_length;
        this.last_play = last_play;
        this.last_pkay_url = last_pkay_url;
    }

    /**
     * Every field stays null.
     */
    public LessonDetailDB() {
    }

    /**
     * Builds a row from a lesson's detail and its library entry. The media URLs and the sources
     * come from the detail where it has them, everything else from the library entry. Local paths,
     * JSON tabs and playback state start empty.
     */
    public LessonDetailDB(LessonDetail detail, LibraryLesson lesson) {
        // lesson is dereferenced without a check, so it must not be null; detail may be null.
        this.v3_id = lesson.getId();
        this.title = lesson.getTitle();
        this.introduction = lesson.getIntroduction();
        this.image = lesson.getImage();
        this.level = lesson.getLevel();
        this.slug = lesson.getSlug();
        this.hash_code = lesson.getHash_code();
        this.series_id = lesson.getSeries_id();
        this.publication_timestamp = lesson.getPublication_timestamp();
        this.free = lesson.getFree();
        // The library entry's getter is getBookmark, singular, and it feeds the bookmarked field.
        this.bookmarked = lesson.getBookmark();
        this.studied = lesson.getStudied();
        this.video = lesson.getVideo();
        this.radio_quality_mp3 = lesson.getRadio_quality_mp3();
        // The detail's sources win only when the detail and its sources are both non-null;
        // otherwise the library entry's sources are used, even if they are null.
        LessonDetail.Sources sources = detail != null && detail.getSources() != null
                ? detail.getSources() : lesson.getSources();
        // Serialized only when present; with no sources on either side, the field stays null
        // rather than holding the JSON text "null".
        this.sources = sources != null ? new Gson().toJson(sources) : null;
        // Each of these three fields falls back on its own. For example, a detail with
        // dialogue_mp3 set but mp3_public null gives the detail's dialogue_mp3 and the lesson's
        // mp3_public.
        this.mp3_public = detail != null && detail.getMp3_public() != null
                ? detail.getMp3_public() : lesson.getMp3_public();
        this.dialogue_mp3 = detail != null && detail.getDialogue_mp3() != null
                ? detail.getDialogue_mp3() : lesson.getDialogue_mp3();
        // review_mp3 follows the same rule; high_quality_mp3 is not assigned anywhere in this
        // constructor.
        this.review_mp3 = detail != null && detail.getReview_mp3() != null
                ? detail.getReview_mp3() : lesson.getReview_mp3();
    }
}
