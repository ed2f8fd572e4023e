package llc.chinesepod.android.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The common envelope of the older API replies: data is read as an object or a list by
 * APIResponse, and loginResponse is set only by a login reply.
 */
public class APIResponseBasic {

    @SerializedName("data")
    protected JsonElement data;

    @SerializedName("loginResponse")
    protected JsonObject loginResponse;
}
