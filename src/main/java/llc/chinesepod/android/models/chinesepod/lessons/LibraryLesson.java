/*
 * Gson maps a lesson from JSON, and two constructors build one by other routes. One takes a
 * JsonObject, parses it into a temporary lesson and copies every field across; the other takes a
 * stored LessonDetailDB row. Fields are public, so code may read or set them directly as well as
 * through the accessors. A course entry nests another LibraryLesson under lesson, which Gson
 * parses the same way, recursively. Because queueTrackToPlay is exposed, it is written and read
 * back with the rest of the lesson's JSON.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import llc.chinesepod.android.db.model.LessonDetailDB;

/**
 * A lesson as the lesson lists, searches and courses give it. In a course list each entry also
 * carries the full lesson under "lesson". queueTrackToPlay is the track to play when the lesson
 * is queued ("Lesson", "Video", "Dialogue" or "Vocabulary"); it travels with the lesson's JSON.
 */
public class LibraryLesson implements Cloneable {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("v3_id")
    @Expose
    public String v3_id;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("introduction")
    @Expose
    public String introduction;
    @SerializedName("image")
    @Expose
    public String image;
    @SerializedName("video")
    @Expose
    public String video;
    @SerializedName("slug")
    @Expose
    public String slug;
    @SerializedName("hash_code")
    @Expose
    public String hash_code;
    @SerializedName("level")
    @Expose
    public String level;
    @SerializedName("series_id")
    @Expose
    public String series_id;
    @SerializedName("publication_timestamp")
    @Expose
    public String publication_timestamp;
    /**
     * free, bookmark, studied and progress are ints, so a missing or null key leaves 0.
     */
    @SerializedName("free")
    @Expose
    public int free;
    @SerializedName("bookmark")
    @Expose
    public int bookmark;
    @SerializedName("studied")
    @Expose
    public int studied;
    @SerializedName("progress")
    @Expose
    public int progress;
    @SerializedName("track_type")
    @Expose
    public String track_type;
    @SerializedName("mp3_public")
    @Expose
    public String mp3_public;
    @SerializedName("mp3_private")
    @Expose
    public String mp3_private;
    @SerializedName("mp3_dialogue")
    @Expose
    public String mp3_dialogue;
    @SerializedName("mp3_thefix")
    @Expose
    public String mp3_thefix;
    @SerializedName("dialogue_mp3")
    @Expose
    public String dialogue_mp3;
    @SerializedName("high_quality_mp3")
    @Expose
    public String high_quality_mp3;
    @SerializedName("radio_quality_mp3")
    @Expose
    public String radio_quality_mp3;
    @SerializedName("review_mp3")
    @Expose
    public String review_mp3;
    /**
     * This is the same Sources type as in LessonDetail, so video streams parse alike from a list
     * entry and from a lesson's detail.
     */
    @SerializedName("sources")
    @Expose
    public LessonDetail.Sources sources;
    /**
     * Null unless the JSON nests a lesson under this key.
     */
    @SerializedName("lesson")
    @Expose
    public LibraryLesson lesson;
    /**
     * The "Lesson" default is set when the object is constructed, so Gson keeps it only when the
     * key is missing; a key sent as null sets the field to null.
     */
    @SerializedName("queueTrackToPlay")
    @Expose
    public String queueTrackToPlay = "Lesson";

    public LibraryLesson() {
    }

    /**
     * Reads the lesson from its JSON object, as lists and courses hand it around.
     */
    public LibraryLesson(JsonObject json) {
        // A constructor cannot replace this with Gson's result, so a fresh Gson parses into a
        // temporary lesson and copyFrom moves its values over. A JSON object without
        // queueTrackToPlay arrives with the "Lesson" default.
        LibraryLesson parsed = new Gson().fromJson(json, LibraryLesson.class);
        copyFrom(parsed);
    }

    /**
     * A lesson kept on the device. Its id and v3_id are both the row's v3_id.
     */
    public LibraryLesson(LessonDetailDB lesson) {
        this.id = lesson.getV3_id();
        this.v3_id = lesson.getV3_id();
        this.title = lesson.getTitle();
        this.introduction = lesson.getIntroduction();
        this.image = lesson.getImage();
        this.video = lesson.getVideo();
        this.slug = lesson.getSlug();
        this.hash_code = lesson.getHash_code();
        this.level = lesson.getLevel();
        this.series_id = lesson.getSeries_id();
        this.publication_timestamp = lesson.getPublication_timestamp();
        // The row's flags are nullable wrappers; unboxing a null into these ints would throw, so a
        // null reads as 0.
        this.free = lesson.getFree() != null ? lesson.getFree() : 0;
        this.bookmark = lesson.getBookmarked() != null ? lesson.getBookmarked() : 0;
        this.studied = lesson.getStudied() != null ? lesson.getStudied() : 0;
        // Only these audio fields come from the row; progress, track_type, mp3_private,
        // mp3_dialogue, mp3_thefix and lesson stay 0 or null, and queueTrackToPlay stays "Lesson".
        this.mp3_public = lesson.getMp3_public();
        this.dialogue_mp3 = lesson.getDialogue_mp3();
        this.high_quality_mp3 = lesson.getHigh_quality_mp3();
        this.radio_quality_mp3 = lesson.getRadio_quality_mp3();
        this.review_mp3 = lesson.getReview_mp3();
        // The row holds sources as JSON that Gson parses back into Sources; when the row has none,
        // the field stays null instead of being parsed.
        this.sources = lesson.getSources() != null
                ? new Gson().fromJson(lesson.getSources(), LessonDetail.Sources.class) : null;
    }

    /**
     * Must name every field: a field added to the class but not here would come back at its
     * default from the JsonObject constructor. sources and lesson are copied as references, not
     * duplicated.
     */
    private void copyFrom(LibraryLesson other) {
        this.id = other.id;
        this.v3_id = other.v3_id;
        this.title = other.title;
        this.introduction = other.introduction;
        this.image = other.image;
        this.video = other.video;
        this.slug = other.slug;
        this.hash_code = other.hash_code;
        this.level = other.level;
        this.series_id = other.series_id;
        this.publication_timestamp = other.publication_timestamp;
        this.free = other.free;
        this.bookmark = other.bookmark;
        this.studied = other.studied;
        this.progress = other.progress;
        this.track_type = other.track_type;
        this.mp3_public = other.mp3_public;
        this.mp3_private = other.mp3_private;
        this.mp3_dialogue = other.mp3_dialogue;
        this.mp3_thefix = other.mp3_thefix;
        this.dialogue_mp3 = other.dialogue_mp3;
        this.high_quality_mp3 = other.high_quality_mp3;
        this.radio_quality_mp3 = other.radio_quality_mp3;
        this.review_mp3 = other.review_mp3;
        this.sources = other.sources;
        this.lesson = other.lesson;
        this.queueTrackToPlay = other.queueTrackToPlay;
    }

    /**
     * A shallow copy: the nested lesson and sources are shared.
     */
    @Override
    public LibraryLesson clone() throws CloneNotSupportedException {
        // The class implements Cloneable, so Object.clone copies every field and does not throw
        // the declared exception here.
        return (LibraryLesson) super.clone();
    }

    public String getId() {
        return id;
    }

    public String getV3_id() {
        return v3_id;
    }

    public String getTitle() {
        return title;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getImage() {
        return image;
    }

    public String getVideo() {
        return video;
    }

    public String getSlug() {
        return slug;
    }

    public String getHash_code() {
        return hash_code;
    }

    public String getLevel() {
        return level;
    }

    public String getSeries_id() {
        return series_id;
    }

    public String getPublication_timestamp() {
        return publication_timestamp;
    }

    public int getFree() {
        return free;
    }

    public int getBookmark() {
        return bookmark;
    }

    /**
     * Sets only this object; a clone taken earlier keeps its own value, since clone copies ints by
     * value.
     */
    public void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }

    public int getStudied() {
        return studied;
    }

    public void setStudied(int studied) {
        this.studied = studied;
    }

    public int getProgress() {
        return progress;
    }

    public String getTrack_type() {
        return track_type;
    }

    public String getMp3_public() {
        return mp3_public;
    }

    public String getMp3_private() {
        return mp3_private;
    }

    public String getMp3_dialogue() {
        return mp3_dialogue;
    }

    public String getMp3_thefix() {
        return mp3_thefix;
    }

    public String getDialogue_mp3() {
        return dialogue_mp3;
    }

    public String getHigh_quality_mp3() {
        return high_quality_mp3;
    }

    public String getRadio_quality_mp3() {
        return radio_quality_mp3;
    }

    public String getReview_mp3() {
        return review_mp3;
    }

    /**
     * Returns the shared Sources object; changing it also changes any clone or copy that holds the
     * same reference.
     */
    public LessonDetail.Sources getSources() {
        return sources;
    }

    public LibraryLesson getLesson() {
        return lesson;
    }

    public String getQueueTrackToPlay() {
        return queueTrackToPlay;
    }

    public void setQueueTrackToPlay(String queueTrackToPlay) {
        this.queueTrackToPlay = queueTrackToPlay;
    }
}
