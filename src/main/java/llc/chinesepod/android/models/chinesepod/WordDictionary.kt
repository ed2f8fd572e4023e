/*
 * Groups a keyword with one word entry and two lists: sentences and related lessons.
 */
package llc.chinesepod.android.models.chinesepod

data class WordDictionary(
    val keyword: String,
    val sentences: List<DictionarySentence>,
    val related_lessons: List<DictionaryRelatedLesson>,
    val word: DictionaryWord
)
