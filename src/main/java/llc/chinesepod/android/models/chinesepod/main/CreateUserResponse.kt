/*
 * Wraps CreateUserData with the success code and error text that BaseResponse requires.
 */
package llc.chinesepod.android.models.chinesepod.main

data class CreateUserResponse(
    override val success: Int,
    override val error: String,
    val data: CreateUserData
) : BaseResponse
