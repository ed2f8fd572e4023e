/*
 * Wraps LoginData with the success and error fields that BaseResponse requires.
 */
package llc.chinesepod.android.models.chinesepod.main

data class LoginResponse(
    override val success: Int,
    override val error: String,
    val data: LoginData
) : BaseResponse
