/*
 * Lifecycle callbacks that count started activities to detect app-wide foreground and background
 * changes. The first start calls App.onEnterForeground, and the stop that brings the count back to
 * zero calls App.onEnterBackground. Resume and pause events go to PromptScheduler, and when an
 * activity is destroyed while no activity is started, the "cachedPreferences" store is wiped.
 */
package llc.chinesepod.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import llc.chinesepod.android.utils.PromptScheduler;

class CacheClearingCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Kept apart from App.startedActivityCount but changed by the same start and stop events.
     */
    private int startedCount = 0;
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the change from zero to one counts as entering the foreground; later starts just
        // raise the count.
        if (startedCount == 0) {
            ((App) activity.getApplication()).onEnterForeground(activity);
        }
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PromptScheduler.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PromptScheduler.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        // Reaching zero here means no activity is visible, so this is the change into the
        // background.
        if (startedCount == 0) {
            ((App) activity.getApplication()).onEnterBackground(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clear the cached preferences once no activity is started any more
        if (startedCount == 0) {
            SharedPreferences settings = activity.getSharedPreferences("cachedPreferences", Context.MODE_PRIVATE);

            Log.d("onActivityDestroyed",settings.getString("homeScreenLatestCache",""));
            // commit writes synchronously, so the clear has finished before the callback returns.
            settings.edit().clear().commit();
            Log.d("onActivityDestroyed", "Destroyed");

        }
    }
}
