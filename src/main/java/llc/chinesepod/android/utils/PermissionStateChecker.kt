/*
 * Maps a permission to a PermissionState using the granted check, a shared-preferences flag named
 * after the permission, and the rationale check.
 */
package llc.chinesepod.android.utils

import android.app.Activity
import android.preference.PreferenceManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks the state of the permission request
 */
fun Activity.checkPermissionState(permission: String): PermissionState {

    val preferences = PreferenceManager.getDefaultSharedPreferences(this)
    val requested = preferences.getBoolean(permission, false)
    return if (ContextCompat.checkSelfPermission(this, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED)
        PermissionState.YES
    else
    {
        // If the permission is not granted and has never been flagged as asked, the result is
        // UNANSWERED, which leads to a first prompt.
        if (!requested)
            PermissionState.UNANSWERED
        else {
            // Once flagged as asked, a warranted rationale gives SHOULD_SHOW_RATIONALE and
            // otherwise the result is DENIED.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) PermissionState.SHOULD_SHOW_RATIONALE else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    PermissionState.DENIED
                else
                    PermissionState.UNANSWERED
            }
        }
    }
}
