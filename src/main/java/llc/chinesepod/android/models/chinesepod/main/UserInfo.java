/*
 * An account is built from a GetUserInfoData reply by copying each value across, and Gson writes
 * and reads it under the keys annotated here. Several keys differ from the reply's getter names:
 * getName fills first_name, getConfirmed fills confirm_status, getCharSet fills
 * use_traditional_characters and getUserId fills user_id. No setters exist, so updated account
 * data means building a new UserInfo.
 */
package llc.chinesepod.android.models.chinesepod.main;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's account, as the preferences keep it. use_traditional_characters is the
 * account's character set, "traditional" or "simplified".
 */
public class UserInfo {
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("first_name")
    @Expose
    private String first_name;
    @SerializedName("last_name")
    @Expose
    private String last_name;
    /**
     * confirm_status, account_type and product_subscribed are ints, so they read 0 when a parsed
     * JSON lacks them.
     */
    @SerializedName("confirm_status")
    @Expose
    private int confirm_status;
    @SerializedName("bio")
    @Expose
    private String bio;
    @SerializedName("use_traditional_characters")
    @Expose
    private String use_traditional_characters;
    @SerializedName("account_type")
    @Expose
    private int account_type;
    @SerializedName("product_subscribed")
    @Expose
    private int product_subscribed;
    @SerializedName("subscription_expiry")
    @Expose
    private String subscription_expiry;
    @SerializedName("lang")
    @Expose
    private String lang;
    @SerializedName("session_id")
    @Expose
    private String session_id;
    /**
     * user_id is a long, unlike the String ids of words and lessons.
     */
    @SerializedName("user_id")
    @Expose
    private long user_id;

    /**
     * Reads every value from data once; data must be non-null, or the first getter call throws a
     * NullPointerException.
     */
    public UserInfo(GetUserInfoData data) {
        this.email = data.getEmail();
        this.username = data.getUsername();
        this.first_name = data.getName();
        this.last_name = data.getLast_name();
        this.confirm_status = data.getConfirmed();
        this.bio = data.getBio();
        // The reply's character-set text is stored unchanged, with no check against the two
        // expected values.
        this.use_traditional_characters = data.getCharSet();
        this.account_type = data.getAccount_type();
        this.product_subscribed = data.getProduct_subscribed();
        this.subscription_expiry = data.getSubscription_expiry();
        this.lang = data.getLang();
        // The session id is copied along with the profile, so it is written with the rest of the
        // account's JSON.
        this.session_id = data.getSession_id();
        this.user_id = data.getUserId();
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public int getConfirm_status() {
        return confirm_status;
    }

    public String getBio() {
        return bio;
    }

    public String getUse_traditional_characters() {
        return use_traditional_characters;
    }

    public int getAccount_type() {
        return account_type;
    }

    public int getProduct_subscribed() {
        return product_subscribed;
    }

    public String getSubscription_expiry() {
        return subscription_expiry;
    }

    public String getLang() {
        return lang;
    }

    public String getSession_id() {
        return session_id;
    }

    public long getUser_id() {
        return user_id;
    }
}
