/*
 * Holds an integer id plus tag and public, both kept as Strings.
 */
package llc.chinesepod.android.models.chinesepod.decks

data class RenameDeckResponse(
    val id: Int,
    val tag: String,
    val public: String
)
