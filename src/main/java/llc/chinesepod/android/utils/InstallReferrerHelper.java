/*
 * Reads the Play install referrer through InstallReferrerClient and records the outcome in a
 * private preferences file, where a non-empty "state" value stops every later request.
 * requestInstallReferrer is the only writer. getSavedReferrerParams and putReferrerParams only
 * read what it stored, so they return nothing until a read has saved a non-empty raw string.
 * parseReferrer is used both to log a fresh read and to build the request parameters. A static
 * flag keeps overlapping calls in one process from opening a second connection.
 */
package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Install referrer (Play Install Referrer API) support.
 *
 * The referrer is read once through the Play Install Referrer API and kept in the preferences, together
 * with the click and install timestamps. Reading is given up after five attempts. The stored values are
 * turned into request parameters on demand.
 */
public final class InstallReferrerHelper {

    private static final String PREFS = "install_referrer";
    /**
     * Set before startConnection and cleared on disconnect, after the setup callback, or when the
     * start throws. It is static and held in memory only, so a new process starts with it false.
     */
    private static boolean connecting;

    // request parameter name -> Play referrer key
    private static final String[][] UTM_KEYS = {
            {"cohort_id", "cohort"},
            {"referral_code", "ref"},
            {"utm_campaign", "utm_campaign"},
            {"utm_source", "utm_source"},
            {"utm_medium", "utm_medium"},
            {"gclid", "gclid"},
    };

    /**
     * Copies each saved referrer parameter into the given JSON object as a string property, in the
     * order getSavedReferrerParams builds them. With no stored referrer the object is left
     * unchanged.
     */
    public static void putReferrerParams(com.google.gson.JsonObject json, Context context) {
        for (Map.Entry<String, String> entry : getSavedReferrerParams(context).entrySet())
            json.addProperty(entry.getKey(), entry.getValue());
    }

    /** URL-decodes and trims a referrer key or value; falls back to the trimmed input. */
    private static String decodeValue(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8").trim();
        }
        catch (Exception e) {
            // URLDecoder throws on a malformed escape, for example "50%" with no hex digits after
            // it, so such input comes back only trimmed.
            return value.trim();
        }
    }

    public static void requestInstallReferrer(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = getPrefs(app);
        // Any stored state ("ok", "none", "unsupported" or the give-up marker) ends further
        // attempts for good.
        if (!prefs.getString("state", "").isEmpty())
            return;
        if (connecting)
            return;
        int tries = prefs.getInt("tries", 0);
        if (tries >= 5) {
            // give up after five attempts
            prefs.edit().putString("state", "none").apply();
            return;
        }
        // The counter is bumped before connecting, so attempts that crash or never call back still
        // count toward the limit of five.
        prefs.edit().putInt("tries", tries + 1).apply();
        connecting = true;
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(app).build();
        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerServiceDisconnected() {
                    connecting = false;
                }

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            ReferrerDetails details = client.getInstallReferrer();
                            String referrer = details.getInstallReferrer() == null
                                    ? "" : details.getInstallReferrer().trim();
                            prefs.edit()
                                    .putString("state", referrer.isEmpty() ? "none" : "ok")
                                    .putString("raw", referrer)
                                    .putLong("click_ts", details.getReferrerClickTimestampSeconds())
                                    .putLong("install_ts", details.getInstallBeginTimestampSeconds())
                                    .putLong("read_at", System.currentTimeMillis())
                                    .apply();
                            Log.i("InstallReferrer", "install referrer: \"" + referrer
                                    + "\" click " + details.getReferrerClickTimestampSeconds()
                                    + " install " + details.getInstallBeginTimestampSeconds()
                                    + " parsed " + parseReferrer(referrer));
                        }
                        else if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                            prefs.edit().putString("state", "unsupported").apply();
                            Log.i("InstallReferrer", "install referrer: not supported on this device");
                        }
                        else {
                            // Other codes, such as service unavailable, leave state empty, so the
                            // next call tries again until tries reaches five.
                            Log.i("InstallReferrer", "install referrer: Play answered "
                                    + responseCode + ", trying again at the next start");
                        }
                    }
                    catch (Exception e) {
                        Log.w("InstallReferrer", "install referrer: " + e);
                    }
                    finally {
                        // Runs for every response code and also when handling throws, so once
                        // setup has finished the flag is reset and the client is closed.
                        connecting = false;
                        try {
                            client.endConnection();
                        }
                        catch (Exception ignored) {}
                    }
                }
            });
        }
        catch (Exception e) {
            connecting = false;
            Log.w("InstallReferrer", "install referrer: " + e);
        }
    }

    /** Server body parameters from the referrer, only the available keys. */
    public static Map<String, String> getSavedReferrerParams(Context context) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        SharedPreferences prefs = getPrefs(context);
        String raw = prefs.getString("raw", "");
        if (raw.isEmpty())
            return params;
        // The raw string is always sent when present, even if none of the mapped keys can be
        // parsed out of it.
        params.put("install_referrer_raw", raw);
        Map<String, String> parsed = parseReferrer(raw);
        // Example: raw "utm_source=ads&cohort=b2" yields utm_source=ads and cohort_id=b2 after
        // install_referrer_raw. Keys with empty values are skipped.
        for (String[] mapping : UTM_KEYS) {
            String value = parsed.get(mapping[1]);
            if (value != null && !value.isEmpty())
                params.put(mapping[0], value);
        }
        long clickTs = prefs.getLong("click_ts", 0);
        long installTs = prefs.getLong("install_ts", 0);
        // Zero is the default when no timestamp was saved, so only positive values are sent.
        if (clickTs > 0)
            params.put("referrer_click_ts", String.valueOf(clickTs));
        if (installTs > 0)
            params.put("referrer_install_ts", String.valueOf(installTs));
        return params;
    }

    /** Splits "key1=value1&key2=value2" into a map with decoded keys and values; the first occurrence of a key wins. */
    public static Map<String, String> parseReferrer(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty())
            return map;
        String[] pairs = raw.split("&");
        for (String pair : pairs) {
            if (pair.isEmpty())
                continue;
            int idx = pair.indexOf('=');
            // A pair without '=' such as "flag" becomes key "flag" with an empty value, while "=x"
            // gives an empty key and is dropped.
            String key = decodeValue(idx < 0 ? pair : pair.substring(0, idx));
            String value = idx < 0 ? "" : decodeValue(pair.substring(idx + 1));
            // Example: "a=1&a=2" keeps a=1.
            if (!key.isEmpty() && !map.containsKey(key))
                map.put(key, value);
        }
        return map;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
