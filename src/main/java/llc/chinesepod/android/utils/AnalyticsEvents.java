/*
 * Sends Firebase Analytics "login" and "sign_up" events, each carrying the given method string as
 * its "method" parameter, through one shared helper.
 */
package llc.chinesepod.android.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Firebase Analytics events. */
public final class AnalyticsEvents {
    /** A sign-in with the given method. */
    public static void logLogin(Context c, String method) { logEvent(c, "login", method); }

    /** A sign-up with the given method. */
    public static void logSignUp(Context c, String method) { logEvent(c, "sign_up", method); }

    /**
     * Any exception or error while building or sending the event is caught and only logged as a
     * warning, so it never reaches the caller.
     */
    private static void logEvent(Context c, String name, String method) {
        try {
            Bundle params = new Bundle();
            params.putString("method", method);
            FirebaseAnalytics.getInstance(c.getApplicationContext()).logEvent(name, params);
            Log.i("Analytics", name + " " + method);
        } catch (Throwable t) { Log.w("Analytics", name + ": " + t); }
    }
}
