/*
 * Holds what one level button needs and, on click, hands it with the clicked view to
 * LevelPickerDialog.handleLevelClick, so all selection logic stays in that class.
 */
package llc.chinesepod.android.utils;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener for one level button in {@link LevelPickerDialog}.
 */
public final class LevelClickListener implements View.OnClickListener {
    public final Activity activity;
    public final UserPreferences prefs;
    public final int index;
    public final AlertDialog dialog;
    public final LevelPickerDialog.LevelSelectedListener callback;

    public LevelClickListener(Activity activity, UserPreferences prefs, int index,
                       AlertDialog dialog, LevelPickerDialog.LevelSelectedListener callback) {
        this.activity = activity;
        this.prefs = prefs;
        this.index = index;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        // The dialog and callback are the ones captured when show built this button; index is the
        // button's row in the level name and text arrays.
        LevelPickerDialog.handleLevelClick(activity, prefs, index, dialog, callback, v);
    }
}
