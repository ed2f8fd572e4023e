/*
 * Gson reads the reply's "data" object into a Words; getData returns null when the reply has no
 * such key.
 */
package llc.chinesepod.android.models.chinesepod.decks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A deck's words wrapped under data.
 */
public class GetWordsResponse {
    @SerializedName("data")
    @Expose
    private Words data;

    public Words getData() {
        return data;
    }
}
