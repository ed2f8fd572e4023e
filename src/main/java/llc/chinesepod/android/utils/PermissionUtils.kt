package llc.chinesepod.android.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Order matters: the stored flag is checked before the rationale, because
 * shouldShowRequestPermissionRationale is false both before the first request and after a
 * permanent denial.
 */
fun Activity.hasPermissionStatus(permission: String): PermissionState = when {
// Permission Already granted
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED -> PermissionState.YES
//    permission has never been requested
    PreferenceManager.getDefaultSharedPreferences(this).getBoolean(permission, false).not() -> PermissionState.UNANSWERED
//    permission has been denied, but a rationale can still be shown
    ActivityCompat.shouldShowRequestPermissionRationale(this, permission) -> PermissionState.SHOULD_SHOW_RATIONALE
//    permission has been denied. We should not force because the user already denied
    ActivityCompat.shouldShowRequestPermissionRationale(this, permission).not() -> PermissionState.DENIED
    else -> PermissionState.UNANSWERED
}
