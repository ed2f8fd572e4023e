/*
 * Bundles a count, error text, course entries and library lessons as one immutable value.
 */
package llc.chinesepod.android.models.chinesepod.courses

import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson

data class GetCoursesResponse(
    val count: Int,
    val error: String,
    val courses: List<GetCourses>,
    val lessons: List<LibraryLesson>
)
