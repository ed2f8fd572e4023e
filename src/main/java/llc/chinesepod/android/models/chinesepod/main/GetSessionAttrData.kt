/*
 * Holds a flat set of account and session attributes: ids, email, expiry, access dates, role
 * strings, credits and many integer flags.
 */
package llc.chinesepod.android.models.chinesepod.main

/**
 * Dates and expiry stay raw strings, and flags such as premium or is_vc are Int rather than
 * Boolean, so callers compare numbers.
 */
data class GetSessionAttrData(
    val user_id: String,
    val email: String,
    val site_id: Int,
    val org_id: Int,
    val usertype_id: Int,
    val expiry: String,
    val active: Int,
    val start_session_date: String,
    val last_access_date: String,
    val session_user_id: String,
    val session_ip_address: String,
    val session_inactive: String,
    val premium: Int,
    val skype: String,
    val teacher: String,
    val admin: String,
    val timezone: String,
    val avatar_url: String,
    val credits: Int,
    val is_schoolzone_administrator: Int,
    val is_schoolzone_manager: Int,
    val is_schoolzone_teacher: Int,
    val is_schoolzone_student: Int,
    val is_vc: Int,
    val is_livesite_paid: Int
)
