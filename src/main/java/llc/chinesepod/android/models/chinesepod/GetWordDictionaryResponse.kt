/*
 * Wraps a dictionary lookup reply: a success code, an error text and nullable word data.
 */
package llc.chinesepod.android.models.chinesepod

data class GetWordDictionaryResponse(
    val success: Int,
    val error: String,
    val data: WordDictionary?,
)
