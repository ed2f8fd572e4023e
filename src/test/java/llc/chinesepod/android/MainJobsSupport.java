/*
 * Helpers for the Robolectric tests in MainJobsTest, which drive the app against an ApiStandIn
 * instance. signIn registers an account through call and writes the returned tokens into the app's
 * UserPreferences, so any activity built afterwards starts signed in. idleUntil advances the main
 * looper in 100 ms steps until a condition holds or about 20 seconds of wall time pass; waitFor
 * asserts on that result, and idle runs a single step. clickPopupItem searches the window
 * manager's root views for an open popup list. texts, requested and filterSheet read what the
 * screen shows and what the server logged.
 */
package llc.chinesepod.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.view.MenuItem;
import android.widget.ListView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiStandIn;
import llc.chinesepod.android.utils.UserPreferences;

/** Shared steps of MainJobsTest: an account on the stand-in, and waiting for the app. */
final class MainJobsSupport {

    /**
     * Signs up with a fixed password and name, then stores the session and refresh tokens, the
     * email and account type 0, which the tests treat as a free account. A reply without "token"
     * or "refreshToken" makes Gson's get return null, so getAsString throws.
     */
    static String signIn(ApiStandIn api, String email) throws Exception {
        JsonObject answer = JsonParser.parseString(call(api, null, "auth/signup", "email=" + email + "&password=secret123&name=Tess")).getAsJsonObject();
        UserPreferences prefs = App.getInstance().appComponent;
        prefs.setSessionToken(answer.get("token").getAsString());
        prefs.setRefreshToken(answer.get("refreshToken").getAsString());
        prefs.setEmail(email);
        prefs.setAccountType(0);
        prefs.saveChanges();
        return answer.get("token").getAsString();
    }

    /**
     * The deadline is wall-clock time, while idleFor moves Robolectric's main-looper clock on by
     * 100 ms per pass. The 30 ms sleep gives background threads, such as network calls, real time
     * to finish between passes.
     */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
        }
        // One last check after the deadline, so a condition that turned true during the final
        // sleep still passes.
        return condition.getAsBoolean();
    }

    /**
     * Sends a GET when form is null and a form-encoded POST otherwise, and adds a Bearer header
     * only for a non-null token. path is appended as is to apiBaseUrl().
     * HttpURLConnection.getInputStream throws on an error status, so a failed call fails the test.
     */
    static String call(ApiStandIn api, String token, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(api.apiBaseUrl() + path).openConnection();
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    static boolean clickPopupItem(int itemId) throws Exception {
        // WindowManagerGlobal is a hidden platform class reached by reflection. Its mViews field
        // lists each root view added to a window, popup windows included. The list is copied
        // first, because the click can dismiss the popup and change the original list.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field f = global.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> views = new ArrayList<>((List<View>) f.get(global));
        // Walks from the newest window to the oldest, so the popup opened just before takes
        // precedence over older windows.
        for (int i = views.size() - 1; i >= 0; i--) {
            ListView list = findList(views.get(i));
            if (list == null) continue;
            // Only adapter items that are MenuItems with the wanted id match. The click goes
            // through performItemClick with a null view, position p and the adapter's item id. If
            // no open list holds the id, the method returns false, and callers assert on that.
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                Object item = list.getAdapter().getItem(p);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                    return list.performItemClick(null, p, list.getAdapter().getItemId(p));
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search in child order. The l == null test in the loop condition stops at the
     * first ListView found. A view that is neither a ListView nor a ViewGroup yields null.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        ListView l = null;
        for (int i = 0; v instanceof ViewGroup && l == null && i < ((ViewGroup) v).getChildCount(); i++) l = findList(((ViewGroup) v).getChildAt(i));
        return l;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        org.junit.Assert.assertTrue(idleUntil(condition));
    }

    /**
     * The condition is already true, so this runs exactly one 100 ms looper step and never sleeps.
     */
    static void idle() throws InterruptedException {
        idleUntil(() -> true);
    }

    /** Opens a tab's filter sheet as a tap on its search box does, and returns the sheet's view. */
    static View filterSheet(androidx.fragment.app.FragmentActivity main, View tab, String tag) throws InterruptedException {
        // A bare ACTION_UP at (0, 0) is the touch event the search box treats as a tap. idle then
        // lets the dialog fragment be added before it is looked up by tag. A wrong tag gives a
        // null fragment, and the cast chain throws.
        tab.findViewById(R.id.et_search).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        return ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /**
     * Turns a short line into the logged form by inserting the API prefix after the first space.
     * For example, "POST decks/rename 200" becomes "POST /api/v1/decks/rename 200". Matching is by
     * prefix, so a line without a status matches any status.
     */
    static boolean requested(ApiStandIn api, String line) {
        String api1 = line.replaceFirst(" ", " /api/v1/");
        for (String r : api.requests()) if (r.startsWith(api1)) return true;
        return false;
    }

    /**
     * Views that are not VISIBLE are skipped together with their children. Each TextView
     * contributes its text plus a newline, in depth-first order. Callers only use contains on the
     * result.
     */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String out = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out += texts(((ViewGroup) view).getChildAt(i));
        return out;
    }
}
