/*
 * One word entry: all fields are non-null Strings except num, an Int, and none has a default.
 */
package llc.chinesepod.android.models.chinesepod.decks

data class SearchWord(
    val v3_id: String,
    val audio: String,
    val pinyin: String,
    val source: String,
    val traditional: String,
    val simplified: String,
    val definition: String,
    val num: Int,
    val id: String,
    val hsk: String,
    val user_vocabulary_id: String
)
