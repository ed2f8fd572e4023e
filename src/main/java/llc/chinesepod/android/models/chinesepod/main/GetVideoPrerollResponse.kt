/*
 * Pairs success and error fields with a VideoPreroll list, without implementing BaseResponse.
 */
package llc.chinesepod.android.models.chinesepod.main

data class GetVideoPrerollResponse(
    val success: Int,
    val error: String,
    val data: List<VideoPreroll>
)
