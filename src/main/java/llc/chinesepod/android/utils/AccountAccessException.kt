/*
 * Defines a Throwable whose default message says content needs payment.
 */
package llc.chinesepod.android.utils

class AccountAccessException(message: String = "This content requires a paid subscription") : Throwable(message)
