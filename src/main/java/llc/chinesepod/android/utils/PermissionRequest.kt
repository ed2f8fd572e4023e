/*
 * Carries one request's permission, code and callbacks. Each callback is a ValueHolder delegate,
 * so reading it returns the stored lambda once and null after that.
 */
package llc.chinesepod.android.utils

class PermissionRequest(
        val permission: String,
        val requestCode: Int,
        doOnDenied: (() -> Unit)?,
        doOnShowRationale: (() -> Unit)?,
        doOnGranted: (() -> Unit)?)
{
    var doOnGranted by ValueHolder<(() -> Unit)?>()

    var doOnShowRationale by ValueHolder<(() -> Unit)?>()

    var doOnDenied by ValueHolder<(() -> Unit)?>()

    init {
        this.doOnDenied = doOnDenied
        this.doOnShowRationale = doOnShowRationale
        this.doOnGranted = doOnGranted
    }
}
