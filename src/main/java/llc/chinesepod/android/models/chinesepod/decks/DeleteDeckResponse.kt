/*
 * Holds an integer success value and error text for deck deletion.
 */
package llc.chinesepod.android.models.chinesepod.decks

data class DeleteDeckResponse(
    val success: Int,
    val error: String,
)
