/*
 * Holds an integer success code and a plain string payload, with no error field.
 */
package llc.chinesepod.android.models.chinesepod.main

data class ForgotPasswordResponse(
    val success: Int,
    val data: String
)
