package llc.chinesepod.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;

/** Modal offering the offline dictionary download, shown at most once per cooldown period.
 *  {@code modalShowing} keeps more than one modal from being shown at a time; every dismiss clears it. */
public final class DictionaryModal {
    // Minimum time between two modals.
    private static final long MODAL_COOLDOWN_MS = 72 * 60 * 60 * 1000L;   // 3 days
    // Set across manifest fetch + showing so overlapping triggers can't stack dialogs.
    private static boolean modalShowing = false;

    /** Shows the modal if the dictionary is not on the device and the cooldown has passed. */
    public static void maybeShow(Activity activity) {
        // Also returns while a manifest fetch for a logged-in user is still pending.
        if (modalShowing || activity == null || activity.isFinishing()) return;
        // No offer once the dictionary is on the device or a download is queued.
        if (DictionarySearch.hasCedictFile(activity) || DictionaryPack.hasPendingDownload(activity)) return;
        // The cooldown uses wall-clock time, so a change to the device clock shortens or lengthens
        // it.
        if (System.currentTimeMillis() - DictionaryPack.getModalShownAt(activity) < MODAL_COOLDOWN_MS) return;
        // Not logged in → guest copy with the account button.
        if (!((App) activity.getApplication()).appComponent.isLoggedIn()) {
            showModal(activity, null, false);
            return;
        }
        // Logged in → fetch the manifest for the download size. The gate stays set until it resolves.
        modalShowing = true;
        DictionaryPack.requestManifest(manifest -> onManifestLoaded(activity, manifest));
    }

    private static void onManifestLoaded(Activity activity, DictionaryPack.Manifest manifest) {
        modalShowing = false;   // showModal re-asserts it; a null manifest means nothing is shown
        if (manifest != null && !activity.isFinishing()) showModal(activity, manifest, true);
    }

    /** @param logged true for the account copy (size + download button), false for the guest copy (account button). */
    private static void showModal(Activity activity, DictionaryPack.Manifest manifest, boolean logged) {
        // Still needed after onManifestLoaded clears the flag: a guest-path modal may have opened
        // during the fetch.
        if (modalShowing || activity.isFinishing()) return;
        modalShowing = true;
        // Recorded before the dialog appears, so the cooldown starts however the dialog ends.
        DictionaryPack.recordModalShown(activity);   // start the cooldown now that they're seeing it

        Dialog dialog = new Dialog(activity);
        // Close, outside tap, back and both buttons all end in dismiss, so this listener is the
        // one place the gate is cleared.
        dialog.setOnDismissListener(d -> onModalDismissed(d));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(activity).inflate(R.layout.view_dictionary_modal, null, false);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Dim the page behind the modal; on API 31+ also blur it.
            window.setDimAmount(0.15f);
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                // A 10 dp radius in pixels; at a density of 2.75 this is round(27.5) = 28 px.
                window.getAttributes().setBlurBehindRadius(Math.round(10f
                        * activity.getResources().getDisplayMetrics().density));
            }
        }

        TextView text = view.findViewById(R.id.tv_dict_modal_text);
        String intro = activity.getString(R.string.dict_modal_intro);
        if (logged && manifest != null) {
            // The entry count uses US grouping ("123,456"). The size is decimal megabytes with no
            // decimals: 52,400,000 bytes → "52 MB".
            text.setText(intro + " " + activity.getString(R.string.dict_modal_account,
                    NumberFormat.getIntegerInstance(Locale.US).format(manifest.entries),
                    String.format(Locale.US, "%.0f MB", manifest.bytesOnDevice / 1e6)));
            view.findViewById(R.id.btn_dict_modal_download).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_dict_modal_background).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_dict_modal_download).setOnClickListener(v -> onDownloadClicked(activity, manifest, dialog, v));
        } else {
            text.setText(intro + " " + activity.getString(R.string.dict_modal_guest));
            view.findViewById(R.id.btn_dict_modal_account).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_dict_modal_account).setOnClickListener(v -> onAccountClicked(dialog, activity, v));
        }
        view.findViewById(R.id.btn_dict_modal_close).setOnClickListener(v -> onCloseClicked(dialog, v));
        // Tapping outside the card closes too.
        view.setOnClickListener(v -> onBackgroundClicked(dialog, v));
        dialog.show();
    }

    private static void onModalDismissed(DialogInterface dialog) {
        modalShowing = false;
    }

    private static void onBackgroundClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void onCloseClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void onAccountClicked(Dialog dialog, Activity activity, View v) {
        dialog.dismiss();
        // Passes true when the user has no account yet.
        NavigationKt.openAccount(activity, !((App) activity.getApplication()).appComponent.hasAccount());
    }

    private static void onDownloadClicked(Activity activity, DictionaryPack.Manifest manifest, Dialog dialog, View v) {
        // Queued before the dismiss; the dismiss then clears the gate.
        DictionaryPack.queueDownload(activity, manifest);
        Toast.makeText(activity, R.string.dict_pack_started, Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }
}
