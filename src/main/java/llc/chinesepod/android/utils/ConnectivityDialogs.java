/*
 * Reports network failures to the user in two ways: as an inline error row in a list, or as a
 * dialog that offers a connection test and an optional retry. The dialog path keeps one static
 * timestamp for all callers, so a burst of failures from different screens prompts at most once
 * per cooldown. The message wording depends on ChinaRegionCheck.isInChina, and so does the test
 * launch: in that region the test screen opens instead of the dialog.
 */
package llc.chinesepod.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.ConnectionTestActivity;
import llc.chinesepod.android.adapter.ElementErrorAdapter;

public final class ConnectivityDialogs {

    private static final String TAG = "ConnectivityDialog";
    /**
     * The cooldown between prompts is 45 s, so a failure 30 s after the last prompt is only
     * logged.
     */
    private static final long DEBOUNCE_MS = 45_000;

    /**
     * Time of the last prompt for the whole process; because it starts at zero, the first failure
     * always passes the cooldown check.
     */
    private static long lastShownMs = 0;

    public static void showListError(Context ctx, RecyclerView rv, String where, Throwable t) {
        if (ctx == null || rv == null) {
            return;
        }
        Log.i(TAG, where + " list failed: " + t);
        String msg = ctx.getString(ChinaRegionCheck.isInChina(ctx) ? R.string.conn_list_china : R.string.conn_list_general);
        try {
            // The list's layout manager and adapter are replaced here, so the caller has to set
            // its own again to show data.
            rv.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.VERTICAL, false));
            rv.setAdapter(new ElementErrorAdapter(ctx, msg, 3));
        } catch (Exception e) {
            Log.w(TAG, "list: " + e);
        }
    }

    public static void showConnectionDialog(Activity activity, String where, String lesson, String url, Throwable t, Runnable retry) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.i(TAG, where + " without an activity: " + t);
            return;
        }
        // ask at most once per cooldown period
        long now = System.currentTimeMillis();
        if (now - lastShownMs < DEBOUNCE_MS) {
            Log.i(TAG, where + " within the cooldown, not asking again");
            return;
        }
        // The timestamp is set before the region branch, so opening the test screen directly also
        // starts the cooldown.
        lastShownMs = now;
        // in China the connection test is opened directly instead of the dialog
        if (ChinaRegionCheck.isInChina(activity)) {
            openConnectionTest(activity, where, lesson, url, t);
            return;
        }
        // Only the where tags "stall" and "player" get the playback wording; every other tag gets
        // the loading wording.
        boolean play = "stall".equals(where) || "player".equals(where);
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(play ? R.string.conn_title_play : R.string.conn_title_load).setMessage(play ? R.string.conn_dialog_play : R.string.conn_dialog_load).setPositiveButton(R.string.conn_run_test, (d, w) -> openConnectionTest(activity, where, lesson, url, t)).setNegativeButton(R.string.conn_close, null);
        if (retry != null) {
            // The Retry button appears only when the caller passes a retry action.
            b.setNeutralButton(R.string.conn_retry, (d, w) -> retry.run());
        }
        try {
            b.show();
        } catch (Exception e) {
            Log.w(TAG, "dialog: " + e);
        }
    }

    public static void openConnectionTest(Context ctx, String where, String lesson, String url, Throwable t) {
        try {
            Intent i = new Intent(ctx, ConnectionTestActivity.class);
            i.putExtra("where", where);
            if (ChinaRegionCheck.isInChina(ctx)) {
                i.putExtra("mode", "china");
            }
            if (lesson != null) {
                i.putExtra("lesson", lesson);
            }
            if (url != null) {
                i.putExtra("url", url);
            }
            if (t != null) {
                i.putExtra("error", t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            // Starting an activity from a non-Activity context needs a new task, or Android
            // refuses the launch.
            if (!(ctx instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "open: " + e);
        }
    }
}
