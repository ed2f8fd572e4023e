/*
 * Wraps a GetUserInfoData payload with the success and error fields that BaseResponse requires.
 */
package llc.chinesepod.android.models.chinesepod.main

data class GetUserInfoResponse(
    override val success: Int,
    override val error: String,
    val data: GetUserInfoData
) : BaseResponse
