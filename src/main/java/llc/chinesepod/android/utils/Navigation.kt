package llc.chinesepod.android.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import llc.chinesepod.android.App

/**
 * A screen of the activities package, named as in the manifest. Screens are started by name, so
 * this file does not wait for each of them to build (SubscriptionActivity is only in the manifest
 * so far).
 */
private fun Context.screen(name: String): Intent =
        Intent().setClassName(this, "llc.chinesepod.android.activities.$name")

/**
 * Outside an Activity (application or service context) the screen needs a task of its own.
 */
private fun Context.launch(intent: Intent) {
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

//region Start and main screens

/** The start screen with its tiles. */
fun openHome(context: Context) {
    context.launch(context.screen("StartActivity"))
}

/** The start screen as the only screen of a new task, e.g. after signing in or out. */
fun restartToStart(context: Context) {
    context.launch(context.screen("StartActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
}

/** The main screen on its first tab. */
fun openMain(context: Context) {
    context.launch(context.screen("MainActivity"))
}

/** The main screen on the given tab: 0 home, 1 lessons, 2 playlists, 3 decks. */
fun showStudy(context: Context, tab: Int) {
    context.launch(context.screen("MainActivity").putExtra("tab", tab))
}

/** Same as showStudy: the main screen on the given tab. */
fun navigate(context: Context, tab: Int) {
    showStudy(context, tab)
}

fun navigateToDownloads(context: Context) {
    context.launch(context.screen("DownloadManagerActivity"))
}

fun openCoverFeatureVideo(context: Context) {
    context.launch(context.screen("CoverFeatureVideoActivity"))
}

//endregion

//region Account

/** The account screen; without the extra it picks sign-up for users who never logged in. */
fun openAccountDefault(context: Context) {
    context.launch(context.screen("AccountActivity"))
}

/** The account screen on the sign-up form (true) or the login form (false). */
fun openAccount(context: Context, signUp: Boolean) {
    context.launch(context.screen("AccountActivity").putExtra("sign_up", signUp))
}

/** The account screen on the login form. */
fun showLogin(context: Context) {
    openAccount(context, false)
}

fun openForgotPassword(context: Context) {
    context.launch(context.screen("ForgotPasswordActivity"))
}

/** A null context (a detached fragment) opens nothing. */
fun openSubscription(context: Context?) {
    context ?: return
    context.launch(context.screen("SubscriptionActivity"))
}

/**
 * Forgets the signed-in account (the guest token and device id stay), stops playback, and starts
 * over on the start screen.
 */
fun signOut(context: Context) {
    val app = context.applicationContext as App
    app.stopMediaServices()
    app.releasePlayer()
    app.appComponent.clearSession()
    ApiConfig.pendingToken = ""
    ApiConfig.accessToken = ""
    restartToStart(context)
}

/** Same as signOut. */
fun logout(context: Context) {
    signOut(context)
}

/** Asks first; signing out happens only on the positive answer. */
fun confirmLogout(context: Context) {
    AlertDialog.Builder(context)
            .setMessage("Sign out of this account?")
            .setPositiveButton(android.R.string.ok) { _, _ -> signOut(context) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
}

//endregion

//region Settings, help and about

/** The app's own settings screen. */
fun showSettings(context: Context) {
    context.launch(context.screen("PreloadSettingsActivity"))
}

/** Same screen as showSettings. */
fun openPreferences(context: Context) {
    showSettings(context)
}

/** The system's settings page of this app, e.g. to grant a denied permission. */
fun openAppSettings(context: Context) {
    context.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)))
}

fun openHelp(context: Context) {
    context.launch(context.screen("HelpActivity"))
}

/** The about page of the website, in the in-app browser. */
fun openAbout(context: Context) {
    context.launch(context.screen("WebViewActivity")
            .putExtra("extra_url", ApiConfig.websiteUrl + "about"))
}

/** A support ticket. */
fun sendFeedback(context: Context) {
    context.launch(context.screen("FeedbackActivity"))
}

/** The dialer with the number filled in; without a dialer nothing opens. */
fun dialNumber(context: Context, number: String) {
    try {
        context.launch(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
}

//endregion
