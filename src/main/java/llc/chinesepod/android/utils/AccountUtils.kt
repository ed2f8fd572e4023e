/*
 * Declares the AccountUtils class, which has no members.
 */
package llc.chinesepod.android.utils

class AccountUtils {
}
