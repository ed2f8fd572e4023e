/*
 * Immutable record of a related lesson: id, title, level and image, all strings.
 */
package llc.chinesepod.android.models.chinesepod

data class DictionaryRelatedLesson(val lesson_v3id: String, val lesson_title: String, val lesson_level: String, val lesson_image: String)
