/*
 * Adds typed accessors for the response payload, which comes from fields held in APIResponseBasic.
 * The payload is read as an object or an array, and the login result is turned into a JSON tree.
 */
package llc.chinesepod.android.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class APIResponse extends APIResponseBasic {

    public JsonObject getData() {
        try {
            // A JSON null gives null. A non-object value, such as an array, makes getAsJsonObject
            // throw, and that is caught below, so the caller also gets null.
            if (!data.isJsonNull())
                return data.getAsJsonObject();
            else
                return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public boolean isList(){
        return data.isJsonArray();
    }
    /**
     * Check isList first: nothing catches here, so an object payload makes getAsJsonArray throw.
     */
    public JsonArray getList(){
        if (!data.isJsonNull())
            return data.getAsJsonArray();
        else
            return null;
    }

    public JsonObject getLoginData() {
        try {

            // Gson turns the loginResponse object into a tree. If the tree is not an object, the
            // cast fails and null is returned.
            if (loginResponse != null)
                return new Gson().toJsonTree(loginResponse).getAsJsonObject();
            else
                return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
