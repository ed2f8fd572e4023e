/*
 * Pairs a success code with session attributes whose data may be null, so callers must handle its
 * absence.
 */
package llc.chinesepod.android.models.chinesepod.main

data class GetSessionAttrResponse(
    val success: Int,
    val data: GetSessionAttrData?
)
