/*
 * Shows a non-cancelable level picker with one colored button per start level, but only for a
 * logged-in user whose preferences still ask for a level. A static field holds the one open
 * dialog, so repeated calls don't stack copies. It is cleared on dismiss, or when its owner
 * activity is gone. Each button's LevelClickListener routes the tap through handleLevelClick to
 * selectLevel, which stores the level, dismisses the dialog and then calls the callback.
 */
package llc.chinesepod.android.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import llc.chinesepod.android.R;
import llc.chinesepod.android.widgets.LevelBandView;

/**
 * Asks the user to pick a starting level. The dialog is owned by the host Activity.
 */
public final class LevelPickerDialog {

    public interface LevelSelectedListener {
        void onLevelSelected(int levelIndex);
    }

    private static AlertDialog dialog;

    public static boolean show(final Activity activity,
                               final UserPreferences prefs,
                               final LevelSelectedListener callback) {
        if (!prefs.isLoggedIn() || !prefs.isLevelAsk()) {
            return false;
        }
        // A dialog left over from an activity that is finishing, destroyed or unset is forgotten
        // here, so a new one is built for the current activity.
        if (dialog != null) {
            Activity hosting = dialog.getOwnerActivity();
            if (hosting == null || hosting.isFinishing() || hosting.isDestroyed()) {
                dialog = null;
            }
        }
        // A live dialog already on screen is reused, and the call reports true without building
        // another.
        if (dialog != null && dialog.isShowing()) {
            return true;
        }

        // names and texts are parallel arrays: button i shows names[i] above texts[i], so texts
        // needs at least as many entries as names.
        String[] names = activity.getResources().getStringArray(R.array.start_level_names);
        String[] texts = activity.getResources().getStringArray(R.array.start_level_texts);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * density);
        layout.setPadding(pad, Math.round(4 * density), pad, Math.round(8 * density));

        TextView topText = new TextView(activity);
        topText.setText(R.string.level_ask_text);
        topText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        topText.setPadding(0, 0, 0, Math.round(12 * density));
        layout.addView(topText);

        // This local shadows the static field; every button's listener captures this instance, so
        // it must exist before the loop.
        final AlertDialog dialog;
        dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.level_ask_title)
            .setView(wrapInScrollView(activity, layout))
            .setCancelable(false)
            .create();
        // The owner set here is what the check at the top of show reads on a later call.
        dialog.setOwnerActivity(activity);

        for (int i = 0; i < names.length; i++) {
            TextView btn = new TextView(activity);
            btn.setText(names[i] + "\n" + texts[i]);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            btn.setTextColor(i == 2 ? 0xFF3A2A00 : Color.WHITE);
            btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // 12 dp scaled by density; at density 2.0 that is 24 px on each side.
            int p16 = Math.round(12 * density);
            btn.setPadding(p16, p16, p16, p16);

            SpannableString spanName = new SpannableString(btn.getText());
            // Bold and 17 sp cover only the first names[i].length() characters, the name line. The
            // newline and description keep the 14 sp set above.
            spanName.setSpan(new StyleSpan(Typeface.BOLD), 0, names[i].length(), 0);
            spanName.setSpan(new AbsoluteSizeSpan(17, true), 0, names[i].length(), 0);
            btn.setText(spanName);

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(LevelBandView.getLevelColor(i));
            bg.setCornerRadius(10 * density);
            btn.setBackground(bg);
            btn.setForeground(activity.getDrawable(android.R.drawable.list_selector_background));
            btn.setClickable(true);
            btn.setOnClickListener(new LevelClickListener(activity, prefs, i, dialog, callback));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Math.round(8 * density);
            layout.addView(btn, lp);
        }

        // Clearing the static field on any dismiss lets the next show build a fresh dialog.
        dialog.setOnDismissListener(d -> LevelPickerDialog.dialog = null);

        LevelPickerDialog.dialog = dialog;
        dialog.show();
        return true;
    }

    private static void selectLevel(final Activity activity,
                                    final UserPreferences prefs,
                                    final int levelIndex,
                                    AlertDialog dialog,
                                    LevelSelectedListener callback,
                                    View v) {
        // The level is stored before the dialog closes and before the callback runs, so the
        // callback can rely on the stored level.
        UserLevelManager.selectLevel(activity, prefs, levelIndex);
        dialog.dismiss();
        callback.onLevelSelected(levelIndex);
    }

    /**
     * The scroll view keeps every level button reachable when the column is taller than the
     * dialog.
     */
    private static ScrollView wrapInScrollView(Activity activity, LinearLayout content) {
        ScrollView sv = new ScrollView(activity);
        sv.addView(content);
        return sv;
    }

    /** Click handler for a level button; delegates to selectLevel. */
    public static void handleLevelClick(final Activity activity,
                                        final UserPreferences prefs,
                                        final int levelIndex,
                                        AlertDialog dialog,
                                        LevelSelectedListener callback,
                                        View v) {
        selectLevel(activity, prefs, levelIndex, dialog, callback, v);
    }
}
