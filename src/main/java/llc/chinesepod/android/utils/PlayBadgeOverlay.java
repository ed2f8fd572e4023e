/*
 * Keeps one floating play badge on whichever non-excluded activity is in front. The activity
 * lifecycle hooks call onActivityResumed and onActivityPaused, which track that activity in static
 * fields and start or stop a 400 ms polling loop on the main looper. On each tick the loop asks
 * ListenService and UserPreferences whether listening is on, then adds, updates or removes the
 * badge. A tap on the badge toggles playback and schedules an extra refresh.
 */
package llc.chinesepod.android.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import llc.chinesepod.android.R;
import llc.chinesepod.android.service.ListenService;
import llc.chinesepod.android.widgets.PlayBadgeView;

/**
 * Floating play badge over the content view of any activity not excluded below:
 * - shown while the listen service has a lesson and continuous listening is on,
 * - tapping it toggles listen playback.
 */
public final class PlayBadgeOverlay {

    /**
     * Matched on the simple class name, so an activity class with one of these names in any
     * package gets no badge.
     */
    private static final Set<String> EXCLUDED_ACTIVITIES = new HashSet<>(Arrays.asList(
            "ListenActivity",
            "ListenPlayerActivity",
            "SplashActivity",
            "RecapPlayerActivity",
            "InteractiveActivity",
            "GameletActivity",
            "TVModeActivity",
            "CoverFeatureVideoActivity"
    ));

    private static Activity currentActivity;
    private static PlayBadgeView playBadge;

    /**
     * Posts the refresh work to the main thread, where view changes have to happen.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once no activity is tracked, which ends the loop.
            if (currentActivity == null) return;
            refreshBadge();
            mainHandler.postDelayed(this, 400);
        }
    };

    public static void onActivityResumed(Activity activity) {
        if (EXCLUDED_ACTIVITIES.contains(activity.getClass().getSimpleName())) return;
        // Tears down the badge and the loop of an earlier activity that is still tracked, before
        // switching to this one.
        onActivityPaused(currentActivity);
        currentActivity = activity;
        // Removing the callback first keeps a single loop running even if resume fires twice.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
    }

    public static void onActivityPaused(Activity activity) {
        if (activity != null && activity == currentActivity) {
            mainHandler.removeCallbacks(refreshTask);
            removeBadge();
            currentActivity = null;
        }
    }

    private static boolean isListening(Activity activity) {
        if (!ListenService.isRunning() || ListenService.getCurrentLesson() == null) return false;
        UserPreferences prefs = new UserPreferences(activity.getApplicationContext());
        return prefs.isListenContinuous();
    }

    private static void refreshBadge() {
        Activity activity = currentActivity;
        // A finishing or destroyed activity is skipped without touching the badge, which leaves
        // its removal to onActivityPaused.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        if (!isListening(activity)) {
            removeBadge();
            return;
        }
        // Created lazily once, after which later ticks only update its playing state from
        // ListenService.isActive().
        if (playBadge == null) addBadge(activity);
        PlayBadgeView badge = playBadge;
        if (badge != null) badge.setPlaying(ListenService.isActive());
    }

    private static void addBadge(Activity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;

        float d = activity.getResources().getDisplayMetrics().density;

        PlayBadgeView badge = new PlayBadgeView(activity);
        badge.setMode(1);
        badge.setContentDescription(activity.getString(R.string.guest_listen_pause));
        badge.setOnClickListener(v -> onBadgeClick(activity, v));

        // A 44 dp square placed 10 dp above the bottom: at density 3 that is 132 px and 30 px.
        int size = Math.round(44 * d);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = Math.round(10 * d);
        // Keep the badge clear of the bottom system inset when the content view is not padded for it
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
        // When the content view has no bottom padding, the system bar inset is added to the
        // margin, so a 48 px navigation bar moves the badge 48 px higher.
        if (insets != null && root.getPaddingBottom() == 0) {
            params.bottomMargin += insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        }
        root.addView(badge, params);

        // An elevation of 12 dp, which is 36 px at density 3, lifts the badge above the other
        // content in the same parent.
        badge.setElevation(4 * 3 * d);

        playBadge = badge;
    }

    // Toggles listen playback, then refreshes the badge once the service has changed state.
    private static void onBadgeClick(Activity activity, View view) {
        ListenService.toggle(activity);

        // The 150 ms delayed refresh shows the new state sooner than the next 400 ms tick would.
        mainHandler.postDelayed(PlayBadgeOverlay::refreshBadge, 150);
    }

    private static void removeBadge() {
        View badge = playBadge;
        if (badge == null) return;
        // The field is cleared before the view is detached, so the next refresh builds a fresh
        // badge; a badge with no ViewGroup parent is simply dropped.
        playBadge = null;
        if (badge.getParent() instanceof ViewGroup) {
            ((ViewGroup) badge.getParent()).removeView(badge);
        }
    }
}
