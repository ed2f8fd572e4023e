/*
 * Holds a sentence with its source and target text and audio, lesson info, pinyin, and its
 * word-by-word breakdown.
 */
package llc.chinesepod.android.models.chinesepod

data class DictionarySentence(val source: String, val source_audio: String, val target: String, val target_audio: String, val v3_id: String, val image: String, val title: String, val level: String, val source_t: String, val pinyin: String, val words: List<DictionarySentenceWord>)
