/*
 * Requests one runtime permission at a time and sends the outcome to callbacks. requestPermission
 * checks hasPermissionStatus and either runs a callback at once or shows the system dialog. The
 * Activity must then forward its result to handleRequestPermissionsResult, which matches the
 * stored Permission by code. Only the latest request is kept, and callbacks clear on read.
 */
package llc.chinesepod.android.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager

class PermissionManager constructor (val activity: Activity) {
    var permission: Permission? = null

    fun requestPermission(permission: String, code: Int = 15, doOnDenied: (()->Unit)? = null, doOnShowRationale: (()->Unit)? = null, doOnGranted: ()->Unit) {
        // Below API 23, permissions come with install, so doOnGranted runs straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            doOnGranted()
            return
        }
        this.permission = Permission(permission, code, doOnDenied, doOnShowRationale, doOnGranted)
        when (activity.hasPermissionStatus(permission)) {
            PermissionState.YES -> this.permission?.doOnGranted?.invoke() //Permission already granted
            PermissionState.SHOULD_SHOW_RATIONALE -> this.permission?.doOnShowRationale?.invoke()
            PermissionState.DENIED -> this.permission?.doOnDenied?.invoke()
            PermissionState.UNANSWERED -> {
                // Marking the permission as asked stops hasPermissionStatus from reporting
                // UNANSWERED for it again.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(permission, true).apply()
                activity.requestPermissions(arrayOf(permission), code)
            }
            else -> {}
        }
    }

    fun forceRequestPermission(permission: String, code: Int = 15, doOnDenied: (()->Unit)? = null, doOnGranted: () -> Unit) {
        // Unlike requestPermission, nothing runs below API 23, no rationale callback is kept, and
        // the dialog is shown whatever the current state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        this.permission = Permission(permission, code, doOnDenied, null, doOnGranted)
        activity.requestPermissions(arrayOf(permission), code)
    }

    fun handleRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        permission?.let { permission ->
            if (requestCode == permission.code) {
                // Empty grantResults count as not granted. The rationale flag then chooses between
                // the rationale and denied callbacks.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) permission.doOnGranted?.invoke()
                else if (activity.shouldShowRequestPermissionRationale(permission.permission)) permission.doOnShowRationale?.invoke()
                else permission.doOnDenied?.invoke()
            }
        }
    }
}
