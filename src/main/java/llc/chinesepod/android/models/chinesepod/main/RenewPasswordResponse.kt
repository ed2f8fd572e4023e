/*
 * Holds a success code and a plain String payload, with no error field and no BaseResponse.
 */
package llc.chinesepod.android.models.chinesepod.main

data class RenewPasswordResponse(
    val success: Int,
    val data: String
)
