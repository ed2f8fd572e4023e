/*
 * Wraps the default SharedPreferences for account, session, guest, level, display, preload and
 * usage settings. Each instance owns one editor. Many setters only stage a value in it, and
 * nothing reaches disk or the getters until some method calls apply on that editor, such as
 * saveChanges. That apply then also writes every other value staged earlier in the same instance.
 * A few setters take a fresh editor from prefs.edit() and write at once without touching staged
 * values. The layout fields are static, so every instance shares them.
 */
package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

import llc.chinesepod.android.R;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.main.UserInfo;

public class UserPreferences {

    /**
     * Getters read from here, so they don't see values that are still staged in editor.
     */
    SharedPreferences prefs;
    /**
     * Created once per instance and reused; puts stay pending until an apply on it, and that apply
     * writes all of them together.
     */
    SharedPreferences.Editor editor;
    /**
     * Used only by isDownloadedOnly, which forces downloaded-only mode while offline.
     */
    ConnectivityInteractor connectivity;
    /**
     * Static and mutable, changed through the static setters below; held only in memory and never
     * written to preferences.
     */
    public static int lessonLayout = R.layout.item_lesson2;
    public static int playlistLayout = R.layout.item_playlists;
    public static int lessonLayoutAlt = R.layout.item_lesson2;

    /**
     * The strings stored under pref_level; the array index is the level index used by
     * levelToIndex, setLevel and getLevelIndex, e.g. index 2 is preInt.
     */
    public static final String[] levelNames = {
            "newbie", "elementary", "preInt", "intermediate", "upperInt", "advanced"
    };

    public UserPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        connectivity = new ConnectivityInteractor(context);
    }

    /**
     * Resets the account fields to blanks or sentinels and applies them at once. Keys not touched
     * here keep their values, such as the guest token, device id, last login email, first and last
     * name, had_account, Remember Me and the usage counters.
     */
    public void clearSession() {
        setSessionToken("");
        setRefreshToken("");
        setUserId(-1);
        setUsername("");
        setEmail("");
        setLang("");
        setBio("");
        setConfirmStatus(-1);
        setAccountType(0);
        setProductSubscribed(-1);
        setSubscriptionExpiry("");
        setTraditional(false);
        // Clearing the unsynced flag lets setLevelByName store incoming level names again after
        // sign-out.
        editor.putBoolean("pref_level_ask", false);
        editor.putBoolean("pref_level_unsynced", false);
        // Writes everything staged above in one apply, together with anything staged earlier in
        // this instance.
        saveChanges();
    }

    /** Staged; written with the next apply. */
    public void setStartTime(long time) {
        editor.putLong("start_time", time);
    }

    /** Staged; written with the next apply, e.g. App.persist. */
    public void setPlaybackState(int state) {
        editor.putInt("playback_state", state);
    }

    public void setDownloadedOnly(boolean b) {
        // Staged only; isDownloadedOnly returns this value only while connected.
        editor.putBoolean("downloaded_only", b);
    }

    public void setListenContinuous(boolean b) {
        // Uses a fresh editor, so it writes at once and leaves this instance's staged values
        // pending.
        prefs.edit().putBoolean("pref_listen_continuous", b).apply();
    }

    public void setPinyinFontSize(int progress) {
        // Staged as given with no range check; it is read back with a default of 16.
        editor.putInt("pref_pinyin_font_size", progress);
    }

    public void setCharacterFontSize(int progress) {
        editor.putInt("pref_character_font_size", progress);
    }

    public void setTargetFontSize(int progress) {
        editor.putInt("pref_target_font_size", progress);
    }

    public void setRepeat(int loop) {
        // Only 0 to 3 are stored. Any other value changes nothing and applies nothing, e.g.
        // setRepeat(4) keeps the old setting.
        if ((loop == 0) || (loop == 1) || (loop == 2) || (loop == 3)) {
            editor.putInt("pref_repeat", loop);
            // Applies at once, together with any other values staged in this instance.
            saveChanges();
        }
    }
    public String getGuestToken() {
        return prefs.getString("guest_token", "");
    }

    public void setGuestToken(String token) {
        // Null is stored as an empty string, which hasGuestToken treats as no token.
        editor.putString("guest_token", token == null ? "" : token);
        // This apply also writes any values staged earlier through this instance's shared editor.
        editor.apply();
    }


    // Last email used to log in; not cleared by clearSession().
    public String getLastLoginEmail() {
        return prefs.getString("last_login_email", "");
    }

    public void setLastLoginEmail(String email) {
        editor.putString("last_login_email", email == null ? "" : email);
        editor.apply();
    }

    public String getRefreshToken() {
        return prefs.getString("refresh_token", "");
    }

    public void setRefreshToken(String refreshToken) {
        // Null becomes empty; staged only, so it takes effect with saveChanges or another apply.
        editor.putString("refresh_token", refreshToken == null ? "" : refreshToken);
    }


    // Level name -> index in levelNames, after lowercasing and dropping non-letters.
    // Anything starting with "pre" is 2 and with "upper" is 4; unknown or null gives -1.
    public static int levelToIndex(String name) {
        // Example: "Pre-Intermediate" becomes "preintermediate" and the prefix check returns 2;
        // "Upper Intermediate" returns 4; "NEWBIE" becomes "newbie" and the loop returns 0.
        String n = name == null ? "" : name.toLowerCase().replaceAll("[^a-z]", "");
        if (n.startsWith("pre")) return 2;
        if (n.startsWith("upper")) return 4;
        for (int i = 0; i < levelNames.length; i++) {
            if (levelNames[i].equalsIgnoreCase(n)) return i;
        }
        return -1;
    }

    // Store a known level, unless a local level change is still waiting to be synced.
    public void setLevelByName(String name) {
        int idx = levelToIndex(name);
        // Unknown names change nothing.
        if (idx < 0) return;
        // While a local level is unsynced, incoming names are dropped so the local choice is not
        // overwritten.
        if (!isLevelUnsynced()) {
            editor.putString("pref_level", levelNames[idx]);
            editor.apply();
        }
    }

    public String getSessionToken() {
        // Empty when absent; isLoggedIn and getActiveToken treat an empty string as signed out.
        return prefs.getString(ApiConfig.sessionIdKey, "");
    }

    public boolean isLoggedIn() {
        return !getSessionToken().equals("");
    }

    /**
     * True if an account has ever been signed in on this install, or one is signed in now.
     */
    public boolean hasAccount() {
        // had_account is set by markHadAccount and saveUserInfo, and clearSession never clears it,
        // so this stays true after sign-out.
        return prefs.getBoolean("had_account", false) || isLoggedIn();
    }

    /** Remember that this install had a signed-in account. */
    public void markHadAccount() {
        editor.putBoolean("had_account", true);
        editor.apply();
    }

    public String getFirstName() {
        return prefs.getString(ApiConfig.firstNameKey, "");
    }

    public void setFirstName(String name) {
        // Staged only; clearSession leaves the first and last name stored.
        editor.putString(ApiConfig.firstNameKey, name);
    }

    public String getLastName() {
        return prefs.getString(ApiConfig.lastNameKey, "");
    }

    public void setLastName(String name) {
        editor.putString(ApiConfig.lastNameKey, name);
    }

    public void setConfirmStatus(int status) {
        editor.putInt("confirm_status", status);
    }

    public String getUsername() {
        return prefs.getString(ApiConfig.usernameKey, "");
    }

    public void setUsername(String username) {
        editor.putString(ApiConfig.usernameKey, username);
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    public void setEmail(String email) {
        editor.putString("email", email);
    }

    public void setLang(String lang) {
        editor.putString("lang", lang);
    }

    public void setBio(String bio) {
        editor.putString("bio", bio);
    }

    public long getUserId() {
        // Prefer the 64-bit value; fall back to the legacy int key.
        if (prefs.contains(ApiConfig.userIdLongKey)) {
            // -1 is the no-user value here, and clearSession stores it as well.
            return prefs.getLong(ApiConfig.userIdLongKey, -1);
        }
        try {
            return prefs.getInt(ApiConfig.userIdKey, -1);
        } catch (ClassCastException e) {
            // Legacy key holds a value that is not an int — treat as "no user".
            return -1;
        }
    }

    /**
     * Store the user id as a 64-bit value and drop the legacy int key.
     */
    public void setUserId(long user_id) {
        editor.putLong(ApiConfig.userIdLongKey, user_id);
        // Drop any legacy int so it can't shadow the 64-bit value.
        editor.remove(ApiConfig.userIdKey);
    }

    public boolean isTraditional() {
        return prefs.getBoolean("pref_traditional", false);
    }

    public void setTraditional(boolean traditional) {
        editor.putBoolean("pref_traditional", traditional);
    }

    public void setTraditionalCharacters(String character) {
        // Switching on a null String throws NullPointerException, so saveUserInfo checks for null
        // first. Any other value, e.g. "auto", changes nothing.
        switch (character) {
            case "traditional":
                setTraditional(true);
                break;
            case "simplified":
                setTraditional(false);
                break;
        }
    }

    public int getAccountType() {
        return prefs.getInt("account_type", 0);
    }

    public void setAccountType(int account_type) {
        editor.putInt("account_type", account_type);
    }

    public int getProductSubscribed() {
        // Returns 0 when unset, while clearSession stores -1.
        return prefs.getInt("product_subscribed", 0);
    }

    public void setProductSubscribed(int product_subscribed) {
        editor.putInt("product_subscribed", product_subscribed);
    }

    public String getSubscriptionExpiry() {
        return prefs.getString("subscription_expiry", "");
    }

    public void setSubscriptionExpiry(String subscription_expiry) {
        editor.putString("subscription_expiry", subscription_expiry);
    }

    public void setSessionToken(String sessionToken) {
        // Every token change, clearing included, also stamps pref_session_id_last_updated with the
        // current time; both values are only staged.
        setSessionIdLastUpdated(System.currentTimeMillis());
        editor.putString(ApiConfig.sessionIdKey, sessionToken);
    }

    public void setSessionIdLastUpdated(long time) {
        editor.putLong("pref_session_id_last_updated", time);
    }

    public void setUserLastUpdated(long time) {
        editor.putLong("pref_user_last_updated", time);
    }

    public int getRepeat() {
        return prefs.getInt("pref_repeat", 0);
    }

    public int getTargetFontSize() {
        return prefs.getInt("pref_target_font_size", 16);
    }

    public int getPinyinFontSize() {
        return prefs.getInt("pref_pinyin_font_size", 16);
    }

    public int getCharacterFontSize() {
        return prefs.getInt("pref_character_font_size", 16);
    }

    public int getAudioStreamingQuality() {
        // Stored as a string and parsed on every read, so a value that isn't an integer makes
        // parseInt throw.
        return Integer.parseInt(prefs.getString("pref_audio_streaming_quality", "1"));
    }

    public int getVideoDownloadQuality() {
        // Parsed the same way, with a default of 720.
        return Integer.parseInt(prefs.getString("pref_video_download_quality", "720"));
    }

    /**
     * Stages every account field from userInfo and then writes them all in the single saveChanges
     * at the end.
     */
    public void saveUserInfo(UserInfo userInfo, String sessionId) {
        setEmail(userInfo.getEmail());
        setFirstName(userInfo.getFirst_name());
        setLastName(userInfo.getLast_name());
        setUsername(userInfo.getUsername());
        setConfirmStatus(userInfo.getConfirm_status());
        setBio(userInfo.getBio());

        // Take the account's character setting only if none is stored locally yet
        if (!prefs.contains("pref_traditional") && userInfo.getUse_traditional_characters() != null)
            setTraditionalCharacters(userInfo.getUse_traditional_characters());

        setAccountType(userInfo.getAccount_type());
        setProductSubscribed(userInfo.getProduct_subscribed());
        setSubscriptionExpiry(userInfo.getSubscription_expiry());
        setLang(userInfo.getLang());
        // Also stamps the session update time through setSessionToken.
        setSessionToken(sessionId);
        setUserId(userInfo.getUser_id());
        // Remember that this install has had a signed-in account.
        if (sessionId != null && !sessionId.isEmpty()) {
            editor.putBoolean("had_account", true);
        }
        setUserLastUpdated(System.currentTimeMillis());

        saveChanges();
    }

    /** True when signed in or holding a guest token. */
    public boolean isSignedInOrGuest() {
        return isLoggedIn() || hasGuestToken();
    }



    /**
     * True when not signed in but a guest token is stored.
     */
    public boolean hasGuestToken() {
        // isLoggedIn is checked first, so a leftover guest token doesn't count while a session is
        // active.
        return !isLoggedIn() && !getGuestToken().equals("");
    }

    /** The session token if signed in, else the guest token. */
    public String getActiveToken() {
        return isLoggedIn() ? getSessionToken() : getGuestToken();
    }

    public boolean isRememberMe() {
        // Defaults to true, so isSessionExpired stays false until Remember Me has been turned off.
        return prefs.getBoolean("remember_me", true);
    }

    public void setRememberMe(boolean rememberMe) {
        editor.putBoolean("remember_me", rememberMe);
        editor.apply();
    }

    public boolean isLessonAlwaysAwake() {
        return prefs.getBoolean("pref_lesson_always_awake", false);
    }

    public boolean isLevelAsk() {
        return prefs.getBoolean("pref_level_ask", false);
    }

    public void setLevelAsk(boolean level_ask) {
        editor.putBoolean("pref_level_ask", level_ask);
        editor.apply();
    }

    public boolean isLevelUnsynced() {
        return prefs.getBoolean("pref_level_unsynced", false);
    }

    // Store a level index (clamped to 0..5); unsynced marks a local change not yet synced.
    public void setLevel(int level, boolean unsynced) {
        // Example: setLevel(9, false) stores "advanced" and setLevel(-3, false) stores "newbie".
        level = Math.max(0, Math.min(levelNames.length - 1, level));
        editor.putString("pref_level", levelNames[level]);
        // true stops setLevelByName from overwriting this level until a later setLevel(..., false)
        // or clearSession clears the flag.
        editor.putBoolean("pref_level_unsynced", unsynced);
        editor.apply();
    }

    // Index of the stored level, -1 if none.
    public int getLevelIndex() {
        // An unset level reads as "" and matches nothing, giving -1; stored short names such as
        // "upperInt" map back through the prefix checks.
        return levelToIndex(prefs.getString("pref_level", ""));
    }

    public boolean isListenContinuous() {
        return prefs.getBoolean("pref_listen_continuous", false);
    }

    public boolean isDecksShuffle() {
        return prefs.getBoolean("pref_decks_shuffle", false);
    }

    public boolean isDecksAutoplayAudio() {
        return prefs.getBoolean("pref_decks_autoplay_audio", false);
    }

    public boolean isDecksLoop() {
        return prefs.getBoolean("pref_decks_loop", true);
    }

    public static String normalizePreloadWhen(String when) {
        // Anything other than exactly "always", null included, becomes "wifi".
        return "always".equals(when) ? "always" : "wifi";
    }

    public static int clampPreloadMb(int mb) {
        // Example: 5 becomes 10, 800 becomes 500, and 120 stays 120.
        return Math.max(10, Math.min(500, mb));
    }

    public static String normalizePreloadMedia(String media) {
        // Null or any other value becomes "both".
        return ("audio".equals(media) || "video".equals(media)) ? media : "both";
    }

    public int getPreloadMb() {
        // Clamped on read as well, so the result is always within 10..500.
        return clampPreloadMb(prefs.getInt("pref_preload_mb", 100));
    }

    public String getPreloadMedia() {
        return normalizePreloadMedia(prefs.getString("pref_preload_media", "both"));
    }

    // "always" or "wifi" (default).
    public String getPreloadWhen() {
        return normalizePreloadWhen(prefs.getString("pref_preload_when", "wifi"));
    }

    public long getPreloadSavedAt() {
        return prefs.getLong("pref_preload_saved_at", 0L);
    }

    public boolean isPreloadUnsynced() {
        return prefs.getBoolean("pref_preload_unsynced", false);
    }

    public boolean isWarmupDisabled() {
        return prefs.getBoolean("pref_warmup_disabled", false);
    }

    /** Stable per-install device id, created on first use. */
    public String getOrCreateGuestDeviceId() {
        // Read back on later calls by any instance; clearSession leaves this key alone.
        String id = prefs.getString("guest_device_id", "");
        if (id.isEmpty()) {
            // The "android-" prefix is followed by a random UUID; it is applied at once so the id
            // is not lost if nothing else applies.
            id = "android-" + UUID.randomUUID().toString();
            editor.putString("guest_device_id", id);
            editor.apply();
        }
        return id;
    }

    public void setPreloadUnsynced(boolean unsynced) {
        // Uses a fresh editor and writes at once.
        prefs.edit().putBoolean("pref_preload_unsynced", unsynced).apply();
    }

    /**
     * Store preload settings received from sync, with their saved time, and clear the
     * unsynced flag.
     */
    public void savePreloadSettingsAt(int mb, String media, String when, long savedAt) {
        // Values are normalized before storing, the same way the getters normalize them on read.
        prefs.edit()
                .putInt("pref_preload_mb", clampPreloadMb(mb))
                .putString("pref_preload_media", normalizePreloadMedia(media))
                .putString("pref_preload_when", normalizePreloadWhen(when))
                .putLong("pref_preload_saved_at", savedAt)
                .putBoolean("pref_preload_unsynced", false)
                .apply();
    }

    /**
     * Store preload settings changed locally, stamped with the current time, and flag
     * them as unsynced.
     */
    public void savePreloadSettings(int mb, String media, String when) {
        prefs.edit()
                .putInt("pref_preload_mb", clampPreloadMb(mb))
                .putString("pref_preload_media", normalizePreloadMedia(media))
                .putString("pref_preload_when", normalizePreloadWhen(when))
                .putLong("pref_preload_saved_at", System.currentTimeMillis())
                .putBoolean("pref_preload_unsynced", true)
                .apply();
    }

    public boolean isDownloadedOnly() {
        // Offline always reports true, whatever is stored; the stored flag counts only while
        // connected.
        if (connectivity.getNetworkState().isConnected()) {
            return prefs.getBoolean("downloaded_only", false);
        } else {
            return true;
        }
    }

    public long getLastPausedMillis() {
        return prefs.getLong("last_paused_millis", 0L);
    }

    public void setLastPausedMillis(long millis) {
        editor.putLong("last_paused_millis", millis);
        editor.apply();
    }

    /**
     * True when signed in without Remember Me and the app was last paused more than a
     * day ago.
     */
    public boolean isSessionExpired() {
        long last = getLastPausedMillis();
        // last > 0 skips installs that never recorded a pause; 86400000 ms is 24 hours, so a pause
        // 25 hours ago with Remember Me off expires the session.
        return isLoggedIn() && !isRememberMe() && last > 0
                && System.currentTimeMillis() - last > 86400000L;
    }

    /** Add to the guest foreground time; each addition is capped at six hours. */
    public void addGuestForegroundMillis(long millis) {
        if (millis <= 0) return;
        // Example: an 8-hour span adds only 6 hours (21600000 ms) and a 2-hour span adds 2 hours;
        // zero or negative spans return before this line.
        long next = getGuestForegroundMillis() + Math.min(millis, 21600000L);
        editor.putLong("guest_foreground_millis", next);
        editor.apply();
    }

    public long getGuestForegroundMillis() {
        return prefs.getLong("guest_foreground_millis", 0L);
    }

    /**
     * Add to the app foreground time; each addition is capped at six hours.
     */
    public void addAppForegroundMillis(long millis) {
        if (millis <= 0) return;
        // Same six-hour cap per call as the guest counter.
        long next = getAppForegroundMillis()
                + Math.min(millis, 21600000L);
        editor.putLong("app_foreground_millis", next);
        editor.apply();
    }

    public long getAppForegroundMillis() {
        return prefs.getLong("app_foreground_millis", 0L);
    }

    /**
     * Overwrite the accumulated app foreground time (never below zero).
     */
    public void setAppForegroundMillis(long millis) {
        // A negative input stores 0.
        editor.putLong("app_foreground_millis", Math.max(0L, millis));
        editor.apply();
    }

    /** How many times the guest trial has been used. */
    public int getGuestUses() {
        return prefs.getInt("guest_uses", 0);
    }

    /** Increment the guest use counter and return the new value. */
    public int incrementGuestUses() {
        int next = getGuestUses() + 1;
        editor.putInt("guest_uses", next);
        // Applied at once, so the next getGuestUses sees the new count.
        editor.apply();
        return next;
    }

    public void saveChanges() {
        // Writes every value staged through this instance's editor; the staging-only setters take
        // effect only after this or another applying call.
        editor.apply();
    }

    public int getMinFontSize() {
        // A fixed bound, not read from preferences; the font size setters don't enforce it.
        return 8;
    }

    public int getMaxFontSize() {
        return 34;
    }

    public void resetFontSizes() {
        // Staged only; the reset takes effect with the next saveChanges or other apply.
        editor.putInt("pref_character_font_size", 16);
        editor.putInt("pref_pinyin_font_size", 16);
        editor.putInt("pref_target_font_size", 16);
    }

    public static void setLessonLayout(int lessonlayout) {
        // Static, so the change is seen by every caller for the rest of the process and is not
        // written to preferences.
        lessonLayout = lessonlayout;
    }

    public static int getLessonLayout() {
        return lessonLayout;
    }

    public static void setLessonLayoutAlt(int lessonlayout) {
        lessonLayoutAlt = lessonlayout;
    }

    public static int getLessonLayoutAlt() {
        return lessonLayoutAlt;
    }

    public static void setPlaylistLayout(int layout) {
        playlistLayout = layout;
    }

    public static int getPlaylistLayout() {
        return playlistLayout;
    }

}
