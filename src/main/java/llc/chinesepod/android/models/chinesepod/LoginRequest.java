/*
 * Login request body with email, password and client id. Install-referrer attribution fields can
 * be added to it through withReferrer before serialization.
 */
package llc.chinesepod.android.models.chinesepod;

import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {

    private String emailAddress;
    private String password;
    private String clientId;

    // Optional install-referrer attribution fields, mapped to snake_case keys.
    // Set via withReferrer(...).
    @SerializedName("install_referrer_raw")
    private String installReferrerRaw;
    @SerializedName("cohort_id")
    private String cohortId;
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("utm_campaign")
    private String utmCampaign;
    @SerializedName("utm_source")
    private String utmSource;
    @SerializedName("utm_medium")
    private String utmMedium;
    @SerializedName("gclid")
    private String gclid;
    @SerializedName("referrer_click_ts")
    private String referrerClickTs;
    @SerializedName("referrer_install_ts")
    private String referrerInstallTs;

    public LoginRequest(String emailAddress, String password, String clientId) {
        this.emailAddress = emailAddress;
        this.password = password;
        this.clientId = clientId;
    }

    /**
     * A null map returns this unchanged. Otherwise every referrer field is overwritten by a lookup
     * of the matching snake_case key, so a key absent from the map sets its field to null, even if
     * an earlier call set it. Returns this so the call can be chained after the constructor.
     */
    public LoginRequest withReferrer(Map<String, String> referrerData) {
        if (referrerData == null) {
            return this;
        }
        // The map keys match the @SerializedName values. With Gson's default settings, any field
        // left null is left out of the JSON.
        this.installReferrerRaw = referrerData.get("install_referrer_raw");
        this.cohortId = referrerData.get("cohort_id");
        this.referralCode = referrerData.get("referral_code");
        this.utmCampaign = referrerData.get("utm_campaign");
        this.utmSource = referrerData.get("utm_source");
        this.utmMedium = referrerData.get("utm_medium");
        this.gclid = referrerData.get("gclid");
        this.referrerClickTs = referrerData.get("referrer_click_ts");
        this.referrerInstallTs = referrerData.get("referrer_install_ts");
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
