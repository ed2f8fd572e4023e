/*
 * Builds and shows a full-screen dialog telling a guest that their progress is held only on this
 * device, naming the area they came from through OverlayArea's string resource. showGuestOverlay
 * inflates the layout, sizes the card to the screen, fills in the texts and wires the buttons; two
 * of the buttons leave through NavigationKt.openAccount. buildSavedSummary reads the guest
 * counters from UserPreferences and turns them into the optional sentence shown on the card.
 * Nothing is kept between calls: each call creates a new Dialog and returns it already showing.
 */
package llc.chinesepod.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;

public final class GuestOverlay {

    /**
     * The app area named in the guest overlay, as a string resource.
     */
    public enum OverlayArea {
        STUDY (R.string.guest_overlay_area_study),
        LESSON(R.string.guest_overlay_area_lesson),
        LISTEN(R.string.guest_overlay_area_listen),
        REPEAT(R.string.guest_overlay_area_repeat),
        WRITE (R.string.guest_overlay_area_write),
        DICTIONARY(R.string.guest_overlay_area_dictionary);

        /**
         * String resource id passed straight to TextView.setText for the area label.
         */
        final int text;
        OverlayArea(final int text) { this.text = text; }
    }

    /**
     * Shows the guest nudge sheet over the current activity.
     */
    public static Dialog showGuestOverlay(final Activity activity, final OverlayArea area) {
        // Preferences come from the App's appComponent field rather than from a new
        // UserPreferences instance.
        final UserPreferences prefs = ((App) activity.getApplication()).appComponent;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final View root = LayoutInflater.from(activity)
                .inflate(R.layout.view_guest_overlay, null, false);
        dialog.setContentView(root);

        // The card fills 80% of the screen; from API 31 the activity behind is also blurred.
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        final View card = root.findViewById(R.id.guest_overlay_card);
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
        // On a 1080 x 2400 pixel display the card becomes 864 x 1920, with Math.round taking
        // fractional sizes to the nearest pixel.
        lp.width  = Math.round(dm.widthPixels  * 0.8F);
        lp.height = Math.round(dm.heightPixels * 0.8F);
        card.setLayoutParams(lp);

        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window spans the whole screen, so root, and not just the card, receives the taps
            // around the card.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Dims the activity behind by a factor of 0.08.
            window.setDimAmount(0.08F);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                // The radius is 12 dp converted to pixels, for example 33 px at density 2.75.
                window.getAttributes().setBlurBehindRadius(Math.round(12 * dm.density));
            }
        }

        ((TextView) root.findViewById(R.id.tv_guest_overlay_area)).setText(area.text);

        // "Mine" line: what the guest has saved on this device
        final String mine = buildSavedSummary(activity, prefs);
        final TextView mineLine = root.findViewById(R.id.tv_guest_overlay_mine);
        // When the summary is null, the line keeps whatever visibility the layout gives it.
        if (mine != null) {
            mineLine.setText(mine);
            mineLine.setVisibility(View.VISIBLE);
        }

        // Taps outside the card dismiss; the card swallows its own
        root.setOnClickListener(v -> dialog.dismiss());
        card.setOnClickListener(v -> {});

        root.findViewById(R.id.btn_guest_overlay_close)
                .setOnClickListener(v -> dialog.dismiss());
        root.findViewById(R.id.btn_guest_overlay_continue)
                .setOnClickListener(v -> dialog.dismiss());
        // The link button passes true to openAccount only when the preferences report no account
        // yet, while the signup button always passes true.
        root.findViewById(R.id.btn_guest_overlay_link).setOnClickListener(v -> {
            dialog.dismiss();
            NavigationKt.openAccount(activity, !prefs.hasAccount());
        });
        root.findViewById(R.id.btn_guest_overlay_signup).setOnClickListener(v -> {
            dialog.dismiss();
            NavigationKt.openAccount(activity, true);
        });

        dialog.show();
        // Returned already shown, so the caller can keep it and dismiss it later.
        return dialog;
    }

    /**
     * Summarises what this guest saved on this device. Null when there
     * is nothing worth listing yet.
     */
    static String buildSavedSummary(final Activity activity, final UserPreferences prefs) {
        // Parts are added in a fixed order (level, lessons, practice time), and each one only when
        // its counter is set.
        final List<String> parts = new ArrayList<>();

        final int levelIndex = prefs.getLevelIndex();
        // A negative level index means no level was picked; otherwise the index selects a name
        // from the start_level_names array.
        if (levelIndex >= 0) {
            final String name = activity.getResources()
                    .getStringArray(R.array.start_level_names)[levelIndex];
            parts.add("your level (" + name + ")");
        }

        final int lessons = prefs.getGuestUses();
        if (lessons > 0) {
            parts.add(lessons == 1 ? "1 lesson" : lessons + " lessons");
        }

        // Integer division drops partial minutes, so less than 60000 ms adds no practice part.
        final long mins = prefs.getGuestForegroundMillis() / 60_000L;
        if (mins >= 1) {
            final String dur;
            // 125 minutes gives "2 h 5 min", and exactly 60 gives "1 h" with no minutes part.
            if (mins >= 60) {
                final long h = mins / 60;
                final long m = mins % 60;
                dur = h + " h" + (m > 0 ? " " + m + " min" : "");
            } else {
                dur = mins + " min";
            }
            parts.add(dur + " of practice");
        }

        if (parts.isEmpty()) return null;

        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // Joins the parts with commas and a final "and": three parts become "a, b and c", two
            // become "a and b".
            if (i > 0) builder.append(i == parts.size() - 1 ? " and " : ", ");
            builder.append(parts.get(i));
        }
        // Only the first character is upper-cased, turning "your level" into "Your level", while a
        // leading digit stays as it is.
        builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
        // A single item is plural only when it is several lessons
        final boolean plural = parts.size() > 1
                || (levelIndex < 0 && mins < 1 && lessons > 1);
        // For example, a level, 3 lessons and 125 minutes read "Your level (name), 3 lessons and 2
        // h 5 min of practice are only saved on this phone.", while a lone "1 lesson" takes "is".
        builder.append(plural ? " are" : " is").append(" only saved on this phone.");
        return builder.toString();
    }
}
