package llc.chinesepod.android.models.chinesepod.lessons;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The grammar point of a lesson's grammar group. Its id names the folder of the example audio.
 */
public class GrammarNew {
    @SerializedName("id")
    @Expose
    private Integer id;

    public Integer getId() {
        return id;
    }
}
