/*
 * Pairs a nullable list of SearchWord with a required integer total.
 */
package llc.chinesepod.android.models.chinesepod.decks

data class SearchWords(
    val words: List<SearchWord>?,
    val total: Int
)
