/*
 * Carries an integer success value and error text, shaped like DeleteDeckResponse.
 */
package llc.chinesepod.android.models.chinesepod.decks

data class RemoveFromDeckResponse(
    val success: Int,
    val error: String,
)
