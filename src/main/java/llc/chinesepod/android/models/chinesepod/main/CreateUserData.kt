/*
 * Pairs a session id string with an integer confirmation status.
 */
package llc.chinesepod.android.models.chinesepod.main

data class CreateUserData(
    val sessionid: String,
    val confirm_status: Int
)
