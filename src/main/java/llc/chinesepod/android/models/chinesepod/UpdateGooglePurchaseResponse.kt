/*
 * Carries one integer, success, read from a purchase update response.
 */
package llc.chinesepod.android.models.chinesepod

data class UpdateGooglePurchaseResponse(
    val success: Int
)
