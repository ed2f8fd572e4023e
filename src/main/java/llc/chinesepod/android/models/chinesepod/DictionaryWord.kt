/*
 * Holds one dictionary entry's string fields, such as pinyin, phonetics, audio and several
 * identifiers.
 */
package llc.chinesepod.android.models.chinesepod

data class DictionaryWord(
    val v3_id: String,
    val audio: String,
    val phonetics: String,
    val pinyin: String,
    val source: String,
    val source_t: String,
    val target: String,
    val id: String,
    val vcid: String,
)
