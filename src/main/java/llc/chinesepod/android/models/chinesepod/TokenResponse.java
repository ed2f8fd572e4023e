package llc.chinesepod.android.models.chinesepod;

import l8.c_2;

/**
 * isNew has no setter in this class. Only refreshToken and token can be changed.
 */
public class TokenResponse {

    @c_2("isNew")
    private boolean isNew;
    @c_2("refreshToken")
    private String refreshToken;
    @c_2("token")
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
