/*
 * Pairs a session id string with an integer confirm_status as one value.
 */
package llc.chinesepod.android.models.chinesepod.main

data class LoginData(
    val sessionid: String,
    val confirm_status: Int
)
