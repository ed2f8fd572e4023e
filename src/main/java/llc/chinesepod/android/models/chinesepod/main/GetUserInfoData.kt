/*
 * Carries a user's profile, subscription and session fields as one data class value.
 */
package llc.chinesepod.android.models.chinesepod.main

/**
 * Only account_type, name and last_name are var; name and last_name default to empty strings, and
 * levelSet to null.
 */
data class GetUserInfoData(
    val email: String,
    val username: String,
    val birthday: String,
    val confirmed: Int,
    val bio: String,
    val charSet: String,
    var account_type: Int,
    val product_subscribed: Int,
    val subscription_expiry: String,
    val lang: String,
    var name: String = "",
    var last_name: String = "",
    val level: String,
    val levelSet: Boolean? = null,
    val session_id: String,
    val access: String,
    val userId: Long,
    val upgrade: Upgrade
)
