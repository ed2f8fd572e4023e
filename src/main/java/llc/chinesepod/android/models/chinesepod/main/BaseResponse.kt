package llc.chinesepod.android.models.chinesepod.main

/**
 * What every account reply carries: success (1 when it worked) and the error text.
 */
interface BaseResponse {
    val success: Int
    val error: String
}
