/*
 * Holds one word of a dictionary sentence: its text, ids, audio and pinyin, all strings.
 */
package llc.chinesepod.android.models.chinesepod

data class DictionarySentenceWord(val source: String, val target: String, val v3_id: String, val vcid: String, val id: String, val audio: String, val pinyin: String, val source_t: String)
