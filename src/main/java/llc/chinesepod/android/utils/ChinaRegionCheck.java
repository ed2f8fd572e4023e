/*
 * Decides whether the device looks to be in mainland China and reports the raw region signals for
 * diagnostics. getChinaRegionTag does the checks in order and stops at the first match. isInChina
 * only asks whether a tag came back. getNetworkDiagnostics reads the same telephony and time-zone
 * values without judging them.
 */
package llc.chinesepod.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Detects whether the device appears to be in mainland China: SIM or network country
 * first, then the device time zone.
 */
public final class ChinaRegionCheck {

    public static boolean isInChina(Context context) {
        return getChinaRegionTag(context) != null;
    }

    /**
     * Tag telling which check matched (SIM, network or time zone), or null if none did.
     */
    public static String getChinaRegionTag(Context context) {
        // Any telephony failure is logged and skipped, so the time-zone check still runs.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String sim = tm.getSimCountryIso();
                // Calling equalsIgnoreCase on the literal tolerates a null country, which simply
                // falls through to the next check.
                if ("cn".equalsIgnoreCase(sim)) {
                    return "sim:cn";
                }
                String net = tm.getNetworkCountryIso();
                if ("cn".equalsIgnoreCase(net)) {
                    return "network:cn";
                }
            }
        } catch (Exception e) {
            Log.w("ChinaCheck", "telephony: " + e);
        }
        String tz = TimeZone.getDefault().getID();
        if (tz == null) {
            return null;
        }
        // Only these exact IDs match, so for example Asia/Hong_Kong or Asia/Taipei returns null.
        switch (tz) {
            case "Asia/Shanghai":
            case "Asia/Chongqing":
            case "Asia/Harbin":
            case "Asia/Urumqi":
            case "Asia/Kashgar":
            case "Asia/Chungking":
            case "PRC":
                return "tz:" + tz;
            default:
                return null;
        }
    }

    public static String getNetworkDiagnostics(Context context) {
        // Both stay empty strings when there is no telephony manager or a call throws, so the
        // string is still built.
        String sim = "", net = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                sim = tm.getSimCountryIso();
                net = tm.getNetworkCountryIso();
            }
        } catch (Exception ignored) {
        }
        return "sim=" + sim + " net=" + net
                + " tz=" + TimeZone.getDefault().getID()
                + " locale=" + Locale.getDefault();
    }
}
