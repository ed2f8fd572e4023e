package llc.chinesepod.android.models.chinesepod.lessons;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A lesson's detail as the API gives it for one slug: its audio files and its video sources.
 */
public class LessonDetail {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("sources")
    @Expose
    public Sources sources;
    @SerializedName("mp3_public")
    @Expose
    private String mp3_public;
    @SerializedName("mp3_thefix")
    @Expose
    private String mp3_thefix;
    @SerializedName("dialogue_mp3")
    @Expose
    private String dialogue_mp3;
    @SerializedName("review_mp3")
    @Expose
    private String review_mp3;

    public String getId() {
        return id;
    }

    public Sources getSources() {
        return sources;
    }

    public String getMp3_public() {
        return mp3_public;
    }

    public String getMp3_thefix() {
        return mp3_thefix;
    }

    public String getDialogue_mp3() {
        return dialogue_mp3;
    }

    public String getReview_mp3() {
        return review_mp3;
    }

    /**
     * The lesson's video streams, by format.
     */
    public static class Sources {
        @SerializedName("hls")
        @Expose
        public Source hls;
        @SerializedName("mp4")
        @Expose
        public Source mp4;
    }

    /**
     * One video stream. simplified is the URL of the version with simplified characters.
     */
    public static class Source {
        @SerializedName("simplified")
        @Expose
        public String simplified;
    }
}
