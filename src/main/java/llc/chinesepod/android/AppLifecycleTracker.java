/*
 * Counts the activities that are currently started so it can tell when the whole app moves between
 * foreground and background. It calls the App's onEnterForeground and onEnterBackground only on
 * those transitions, not on every activity change. When an activity is destroyed while none are
 * started, it wipes the "cachedPreferences" store.
 */
package llc.chinesepod.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

  /**
   * Activities past onActivityStarted but not yet stopped; zero means no activity is visible.
   */
  private int numStarted = 0;

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Only the start that lifts the count from zero notifies the App, so starting a second
    // activity over a started one does not notify again.
    if (numStarted == 0) {
      ((App) activity.getApplication()).onEnterForeground(activity);
    }
    numStarted++;
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
    numStarted--;
    // The count returns to zero only when the last started activity stops.
    if (numStarted == 0) {
      ((App) activity.getApplication()).onEnterBackground(activity);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Clears the cache only when the destroyed activity is not paired with any started one.
    if (numStarted == 0) {
      SharedPreferences
          appPreferences = activity.getSharedPreferences("cachedPreferences", Context.MODE_PRIVATE);
      Log.d("onActivityDestroyed", appPreferences.getString("homeScreenLatestCache", ""));
      appPreferences.edit().clear().commit();
      Log.d("onActivityDestroyed", "Destroyed");
    }
  }
}
