/*
 * Decides whether the signed-in account counts as premium, and shows an upgrade prompt. Its accept
 * button leads to sign-up, the Play subscription screen or a browser checkout. A static flag
 * allows one prompt at a time; it is set when show starts and cleared by the dialog's dismiss
 * listener. The later button and a cancel both run the optional onDismiss callback, while the
 * accept button does not.
 */
package llc.chinesepod.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;

public final class PremiumDialog {

    private static boolean showing;

    public static boolean isPremium(App app) {
        UserPreferences l = app.appComponent;
        if (!l.isLoggedIn()) return false;
        int type = l.getAccountType();
        // Only account types 5, 10 and 1 count; any other type, or no login, returns false.
        return type == 5 || type == 10 || type == 1;
    }

    public static Dialog show(Activity activity, Runnable onDismiss) {
        // Returns null when a prompt is already up or the activity is finishing, so callers must
        // handle a null dialog.
        if (showing || activity.isFinishing()) return null;
        showing = true;

        final Dialog dialog = new Dialog(activity);
        dialog.setOnDismissListener(d -> showing = false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_premium, null, false);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setDimAmount(0.45f);
        }

        // Read once, so the button label and the page chosen on click both follow the login state
        // at the time the prompt opened.
        boolean notLoggedIn = !((App) activity.getApplication()).appComponent.isLoggedIn();

        TextView yesBtn = view.findViewById(R.id.btn_premium_yes);
        if (notLoggedIn) {
            yesBtn.setText(R.string.premium_yes_register);
        }
        yesBtn.setOnClickListener(v -> { dialog.dismiss(); openPremiumPage(activity, notLoggedIn); });

        View laterBtn = view.findViewById(R.id.btn_premium_later);
        laterBtn.setOnClickListener(v -> { dialog.dismiss(); if (onDismiss != null) onDismiss.run(); });

        dialog.setOnCancelListener(d -> {
            if (onDismiss != null) onDismiss.run();
        });

        dialog.show();
        return dialog;
    }

    private static void openPremiumPage(Activity activity, boolean notLoggedIn) {
        App app = (App) activity.getApplication();
        if (notLoggedIn) {
            // registration/login path
            NavigationKt.openAccount(activity, !app.appComponent.hasAccount());
        } else if (InstallSource.isInstalledFromPlay(activity)) {
            NavigationKt.openSubscription(activity);
        } else {
            // Open the checkout page in the browser, signed in when there is a session.
            String token = app.appComponent.getSessionToken();
            boolean hasToken = token != null && !token.isEmpty();
            // With a session, the URL goes through sign-in, with the token and the checkout URL
            // each encoded as query values. With a null or empty token, the bare checkout page
            // opens.
            Uri planUri = hasToken
                    ? Uri.parse(ApiConfig.signinUrl + "?sessionid=" + Uri.encode(token) + "&continue=" + Uri.encode(ApiConfig.checkoutUrl))
                    : Uri.parse(ApiConfig.checkoutUrl);
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, planUri));
            } catch (Exception e) {
            }
        }
    }
}
