/*
 * Gson model for an auth token reply: the access token, a refresh token and a flag for a newly
 * created account.
 */
package llc.chinesepod.android.models.chinesepod;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {

    /**
     * A primitive boolean, so it reads false when the key is absent, and no setter is provided for
     * it.
     */
    @SerializedName("isNew")
    private boolean isNew;
    @SerializedName("refreshToken")
    private String refreshToken;
    @SerializedName("token")
    private String token;

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
