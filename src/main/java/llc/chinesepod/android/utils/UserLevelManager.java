package llc.chinesepod.android.utils;

import android.content.Context;

import llc.chinesepod.android.api.ChinesePodAPIController;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;

/** Saves the user's level locally and on the server. */
public final class UserLevelManager {

    /** Re-applies the stored level locally, then either asks for a level or takes the given one. */
    public static void setLevelState(UserPreferences prefs, String changes, Boolean logged_in) {
        // An index below 0 is clamped to the first level.
        int current = Math.max(0, prefs.getLevelIndex());
        // Stored with false, the flag onLevelSaved also uses once the server has accepted a level.
        prefs.setLevel(current, false);
        // Only an explicit FALSE asks for a level. A null flag applies changes, as logged-in does.
        if (Boolean.FALSE.equals(logged_in)) {
            prefs.setLevelAsk(true);
        } else {
            prefs.setLevelAsk(false);
            prefs.setLevelByName(changes);
        }
    }

    /** Corrects the level - by pushing a stored selection or applying the server record. */
    public static void updateLevel(UserPreferences prefs, String changes, Boolean logged_in) {
        if (prefs.isLevelUnsynced()) {
            // push the locally stored level to the server
            prefs.setLevelAsk(false);
            pushLevel(prefs);
        } else {
            setLevelState(prefs, changes, logged_in);
        }
    }

    /** Called after user selects a new level from the level select. */
    public static void selectLevel(Context ctx, UserPreferences prefs, int level) {
        boolean loggedIn = prefs.isLoggedIn();
        prefs.setLevel(level, loggedIn);
        prefs.setLevelAsk(false);
        UsageTracker.recordCount(ctx, "level");
        if (loggedIn) {
            pushLevel(prefs);
        }
    }

    // a push only confirms a selection the user has NOT made again in the meantime
    private static void onLevelSaved(UserPreferences prefs, int level, Response response) throws Exception {
        // If the user picked another level while the push was in flight, that newer choice is left
        // alone.
        if (response.isSuccessful() && prefs.getLevelIndex() == level) {
            prefs.setLevel(level, false);
        }
    }

    private static void pushLevel(UserPreferences prefs) {
        int level = prefs.getLevelIndex();
        // The index is used in levelNames, so a negative index or a logged-out user pushes
        // nothing.
        if (level < 0 || !prefs.isLoggedIn()) {
            return;
        }
        new ChinesePodAPIController<>().getCP()
                .setUserCharset("level", UserPreferences.levelNames[level])
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> onLevelSaved(prefs, level, r), UserLevelManager::ignoreError);
    }

    private static void ignoreError(Throwable e) throws Exception {
    }
}
