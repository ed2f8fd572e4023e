package llc.chinesepod.android.events

/**
 * Posted when a course is saved (1) or unsaved (0), so that course lists show the new state.
 */
class UpdatePlaylistStatusEvent(val course_id: Int, val saved: Int)
