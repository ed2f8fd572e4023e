package llc.chinesepod.android.models.chinesepod;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The app's introduction video: video is its URL.
 */
public class IntroVideo {
    @SerializedName("video")
    @Expose
    private String video;

    public String getVideo() {
        return video;
    }
}
