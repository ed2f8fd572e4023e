/*
 * Holds a permission name, a request code and three callbacks stored through NullAfterUse, so
 * reading a callback clears it and it fires at most once per assignment.
 */
package llc.chinesepod.android.utils

class Permission(
        val permission: String,
        val code: Int,
        doOnDenied: (()->Unit)? = null,
        doOnShowRationale: (()->Unit)? = null,
        doOnGranted: (()->Unit)?) {
    var doOnGranted by NullAfterUse<(()->Unit)?>()
    var doOnShowRationale by NullAfterUse<(()->Unit)?>()
    var doOnDenied by NullAfterUse<(()->Unit)?>()

    init {
        this.doOnDenied = doOnDenied
        this.doOnShowRationale = doOnShowRationale
        this.doOnGranted = doOnGranted
    }
}
