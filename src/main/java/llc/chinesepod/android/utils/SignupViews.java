package llc.chinesepod.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;

/**
 * Sign-up prompts for logged-out users. Two surfaces:
 *   - an inline card (View) returned by createSignupView();
 *   - a modal Dialog shown by showSignupDialog().
 * Both offer sign-up and log-in; the dialog also offers "Later".
 */
public final class SignupViews {

    /** True when the app has no logged-in account. */
    public static boolean isLoggedOut(Context ctx) {
        // Throws ClassCastException unless the application context is an App.
        return !((App) ctx.getApplicationContext()).appComponent.isLoggedIn();
    }

    /**
     * Wires the sign-up / log-in buttons inside a view inflated from
     * R.layout.view_signup_frame. The "Later" button is not wired here.
     */
    public static void bindSignupButtons(View frame) {
        // The context comes from the frame, so both buttons open screens from whatever context
        // inflated the card.
        final Context ctx = frame.getContext();
        frame.findViewById(R.id.btn_signup_signup).setOnClickListener(v -> openSignup(ctx));
        frame.findViewById(R.id.btn_signup_login).setOnClickListener(v -> openLogin(ctx));
    }

    /** A RecyclerView.ViewHolder wrapping createSignupView(). */
    public static class SignupViewHolder extends RecyclerView.ViewHolder {
        public SignupViewHolder(@NonNull ViewGroup parent) {
            // The card is inflated without being attached, which RecyclerView requires because it
            // attaches item views itself.
            super(createSignupView(parent));
        }
    }

    /** Inflates the inline card (view_signup_frame) for the given parent and wires its buttons. */
    public static View createSignupView(@NonNull ViewGroup parent) {
        // The parent only supplies layout params; attachToRoot is false so the caller decides
        // where the card goes.
        View card = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_signup_frame, parent, false);
        bindSignupButtons(card);
        return card;
    }

    public static void openSignup(Context ctx) {
        // openSignup and openLogin differ only in which NavigationKt entry point they call.
        NavigationKt.openAccount(ctx, true);
    }

    private static void openLogin(Context ctx) {
        NavigationKt.openAccountDefault(ctx);
    }

    // ---- Sign-up dialog ----

    private static void onLaterClicked(Dialog d, Runnable onLater, View v) {
        // dismiss() does not fire the cancel listener, so onLater runs once per "Later" click, not
        // twice.
        d.dismiss();
        if (onLater != null) onLater.run();
    }
    private static void onDialogSignupClicked(Dialog d, Activity act, View v) {
        d.dismiss();
        openSignup(act);
    }
    private static void onDialogLoginClicked(Dialog d, Activity act, View v) {
        d.dismiss();
        openLogin(act);
    }
    /**
     * Runs on back press or outside touch. Dialog.cancel() also dismisses, so there is no dismiss
     * here.
     */
    private static void onDialogCancelled(Runnable onLater, DialogInterface di) {
        if (onLater != null) onLater.run();
    }

    /**
     * Modal sign-up prompt.
     *
     * @param activity   the host activity.
     * @param onLater    called when the user picks "Later" or cancels the dialog.
     * @return the dialog (already shown), so the caller may dismiss it.
     */
    @NonNull
    public static Dialog showSignupDialog(@NonNull Activity activity, @Nullable Runnable onLater) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // There is no parent, so the root's layout params are dropped; window.setLayout below sets
        // the size instead.
        View content = LayoutInflater.from(activity).inflate(R.layout.view_signup_frame, null, false);
        dialog.setContentView(content);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the card's own background show instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A floating card, not edge-to-edge -- the page stays visible (dimmed) around it.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // The page behind is dimmed only lightly (0.25 on the 0..1 scale).
            window.setDimAmount(0.25f);
        }

        // "Later" is only shown in the dialog; it dismisses and hands control to the caller.
        View later = content.findViewById(R.id.btn_signup_later);
        // The inline card never touches this button, so it keeps whatever visibility the layout
        // gives it.
        later.setVisibility(View.VISIBLE);
        later.setOnClickListener(v -> onLaterClicked(dialog, onLater, v));

        // These buttons are wired here rather than through bindSignupButtons so each click also
        // dismisses the dialog.
        content.findViewById(R.id.btn_signup_signup).setOnClickListener(v -> onDialogSignupClicked(dialog, activity, v));
        content.findViewById(R.id.btn_signup_login).setOnClickListener(v -> onDialogLoginClicked(dialog, activity, v));

        // Cancelling the dialog also counts as Later.
        dialog.setOnCancelListener(d -> onDialogCancelled(onLater, d));

        // The dialog is shown before it is returned; a caller's dismiss() closes it without
        // calling onLater.
        dialog.show();
        return dialog;
    }
}
