package llc.chinesepod.android.models.chinesepod;

import java.util.Map;

import l8.c_2;

/**
 * Login payload. The referrer fields stay null unless withReferrer copies them in.
 */
public class LoginRequest {

    private String emailAddress;
    private String password;
    private String clientId;

    // Optional install-referrer attribution fields, mapped to snake_case keys.
    // Set via withReferrer(...).
    @c_2("install_referrer_raw")
    private String installReferrerRaw;
    @c_2("cohort_id")
    private String cohortId;
    @c_2("referral_code")
    private String referralCode;
    @c_2("utm_campaign")
    private String utmCampaign;
    @c_2("utm_source")
    private String utmSource;
    @c_2("utm_medium")
    private String utmMedium;
    @c_2("gclid")
    private String gclid;
    @c_2("referrer_click_ts")
    private String referrerClickTs;
    @c_2("referrer_install_ts")
    private String referrerInstallTs;

    /**
     * The referrer fields are not set here.
     */
    public LoginRequest(String emailAddress, String password, String clientId) {
        this.emailAddress = emailAddress;
        this.password = password;
        this.clientId = clientId;
    }

    /**
     * A null map leaves every referrer field as it was. A non-null map overwrites all nine, and
     * keys it lacks become null. Returns this for chaining.
     */
    public LoginRequest withReferrer(Map<String, String> referrerData) {
        if (referrerData == null) {
            return this;
        }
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
