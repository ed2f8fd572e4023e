/*
 * Unlike SearchWords, results is non-null, and count defaults to 0 when omitted.
 */
package llc.chinesepod.android.models.chinesepod.decks

data class SearchWordsResponse(
    val success: Int,
    val error: String,
    val results: List<SearchWord>,
    val count: Int = 0
)
