package llc.chinesepod.android.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

import llc.chinesepod.android.App;

/** Decides when the guest account prompt appears, counts logged-out vocab use and
 *  tracks foreground time. */
public final class PromptScheduler {
    // Foreground time a guest must reach before the prompt is shown.
    private static final long TOTAL_USAGE_GATE_MS = 3_600_000L;   // 1 hour

    /**
     * Weak references keep torn-down activities collectable. promptActivity only lets a later call
     * detect a prompt left on a dead activity.
     */
    private static WeakReference<Activity> promptActivity = null;
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static boolean promptShowing = false;
    private static long resumedAtMillis = 0L;

    /** Runs an action, counting it as a guest use for logged-out users. */
    public static void runGated(Activity activity, Runnable action) {
        // Counted before the action runs, and only while logged out.
        UserPreferences settings = getSettings(activity);
        if (!settings.isLoggedIn()) settings.incrementGuestUses();
        action.run();
    }

    /** Shows the guest prompt once a logged-out user has passed the usage gate and no prompt is up. */
    public static void maybeShowPrompt(Activity activity, GuestOverlay.OverlayArea area) {
        if (activity == null || activity.isFinishing()) return;
        // Clear a prompt left pending on an activity that has since been torn down.
        Activity stuck = promptActivity != null ? promptActivity.get() : null;
        if (promptShowing && (stuck == null || stuck.isDestroyed() || stuck.isFinishing())) {
            promptShowing = false;
            promptActivity = null;
        }
        if (promptShowing) return;
        UserPreferences settings = getSettings(activity);
        if (settings.isLoggedIn()) return;
        if (getTotalUsageMillis(activity) < TOTAL_USAGE_GATE_MS) return;

        promptShowing = true;   // claim the slot before the post so a second call can't stack a prompt
        promptActivity = new WeakReference<>(activity);
        activity.getWindow().getDecorView().post(() -> showPrompt(activity, area));
    }

    /** Stored foreground time plus the current, not yet flushed foreground session. */
    public static long getTotalUsageMillis(Activity ctx) {
        // A zero resumedAtMillis means no session is running. elapsedRealtime is not affected by
        // clock changes. Example: 3,000,000 stored + 600,000 in session = 3,600,000, which reaches
        // the gate.
        long sessionMillis = resumedAtMillis > 0 ? SystemClock.elapsedRealtime() - resumedAtMillis : 0L;
        return getSettings(ctx).getGuestForegroundMillis() + sessionMillis;
    }

    private static void onPromptDismissed(DialogInterface d) {
        promptShowing = false;
    }

    private static void showPrompt(Activity activity, GuestOverlay.OverlayArea area) {
        // No dismiss listener will run for this prompt, so the slot is released here.
        if (activity.isFinishing()) {
            promptShowing = false;
            return;
        }
        GuestOverlay.showGuestOverlay(activity, area).setOnDismissListener(d -> onPromptDismissed(d));
    }

    private static void onFollowUpDismissed(DialogInterface dialog) {
        promptShowing = false;
    }

    /** Shows the signup dialog unless a prompt is already up. */
    private static void showFollowUp(Activity activity) {
        if (promptShowing || activity.isFinishing()) return;

        promptShowing = true;
        promptActivity = new WeakReference<>(activity);
        SignupViews.showSignupDialog(activity, null).setOnDismissListener(d -> onFollowUpDismissed(d));
    }

    /** Records the pause time and flushes this session's foreground time. */
    public static void onActivityPaused(Activity activity) {
        // Wall-clock time, unlike the elapsed-time session below.
        getSettings(activity).setLastPausedMillis(System.currentTimeMillis());

        // The zero reset stops a second pause without a resume from counting the same time twice.
        if (resumedAtMillis > 0) {
            UserPreferences settings = getSettings(activity);
            long session = SystemClock.elapsedRealtime() - resumedAtMillis;
            settings.addAppForegroundMillis(session);
            // Guest time counts only if still logged out at pause. A session that ends logged in
            // adds only app time.
            if (!settings.isLoggedIn()) settings.addGuestForegroundMillis(session);
            resumedAtMillis = 0L;
        }

        // Cleared only if this activity is still current, so a newer resumed activity is kept.
        if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
    }

    public static void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // A second resume without a pause overwrites the start and drops the time not yet flushed.
        resumedAtMillis = SystemClock.elapsedRealtime();
    }

    private static UserPreferences getSettings(Activity ctx) {
        return ((App) ctx.getApplication()).appComponent;
    }

    /** Shows the signup dialog on the current activity's UI thread, if there is one. */
    public static void triggerFollowUp() {
        Activity activity = currentActivity.get();
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> showFollowUp(activity));
    }
}
