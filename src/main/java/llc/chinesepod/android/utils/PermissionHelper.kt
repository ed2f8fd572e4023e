/*
 * Drives one runtime permission request at a time for an activity. Callbacks are stored in
 * pendingRequest, the system prompt is shown, and the activity must forward its
 * onRequestPermissionsResult here so they run. checkAndRequestPermission consults
 * checkPermissionState first and prompts only for a permission never asked.
 */
package llc.chinesepod.android.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager

class PermissionHelper(private val activity: Activity) {
    /**
     * Each new request replaces this, and a result whose code differs from it is ignored.
     */
    private var pendingRequest: PermissionRequest? = null

    @TargetApi(23)
    fun requestPermission(permission: String, requestCode: Int, doOnDenied: (() -> Unit)?, doOnGranted: () -> Unit) {
        // Runtime permissions exist only from API 23. Below that, nothing is requested and
        // doOnGranted runs at once.
        if (Build.VERSION.SDK_INT < 23) { doOnGranted(); return }
        // No separate rationale callback is taken, so a denial that warrants a rationale runs
        // doOnDenied.
        pendingRequest = PermissionRequest(permission, requestCode, doOnDenied, doOnDenied, doOnGranted)
        activity.requestPermissions(Array(1) { permission }, requestCode)
    }

    @TargetApi(23)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (Build.VERSION.SDK_INT < 23) return
        // Reading a callback here clears it, so a repeated result for the same request finds null
        // and does nothing.
        pendingRequest?.let {
            if (requestCode == it.requestCode) {
                // An empty grantResults counts as a denial, and only the first permission's result
                // is checked.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    it.doOnGranted?.invoke()
                } else {
                    if (activity.shouldShowRequestPermissionRationale(it.permission)) {
                        it.doOnShowRationale?.invoke()
                    } else {
                        it.doOnDenied?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Runs permissions good or denied methods depending on the state of the given permission.
     */
    @SuppressLint("NewApi")
    fun checkAndRequestPermission(permission: String, requestCode: Int,
                                  doOnDenied: (() -> Unit)?,
                                  doOnShowRationale: (() -> Unit)?,
                                  doOnGranted: () -> Unit)
    {
        // Below API 23, and from API 33 on, no check or prompt happens and doOnGranted runs at
        // once.
        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 33) doOnGranted()
        else {
            pendingRequest = PermissionRequest(permission, requestCode, doOnDenied, doOnShowRationale, doOnGranted)
            when (activity.checkPermissionState(permission)) {
                PermissionState.YES -> pendingRequest?.doOnGranted?.invoke()
                PermissionState.UNANSWERED -> {
                    val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
                    // This flag, keyed by the permission name, is what lets checkPermissionState
                    // tell a never-asked permission from a denied one, so it is written before the
                    // prompt.
                    preferences.edit().putBoolean(permission, true).apply()
                    activity.requestPermissions(Array(1) { permission }, requestCode)
                }
                PermissionState.DENIED -> pendingRequest?.doOnDenied?.invoke()
                PermissionState.SHOULD_SHOW_RATIONALE -> pendingRequest?.doOnShowRationale?.invoke()
            }
        }
    }
}
