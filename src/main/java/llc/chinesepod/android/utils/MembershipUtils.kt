package llc.chinesepod.android.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Formats the expiration date of the user's membership.
 *
 * @return The formatted expiration date.
 */
fun formatExpiryDate(expiry: String): String {
    if (expiry.isEmpty()) {
        return expiry
    }
    // Expects year-month-day numbers. A non-numeric part throws NumberFormatException here, before
    // the size check.
    val parts = expiry.split("-").map(String::toInt)
    if (parts.size != 3) {
        return expiry
    }
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.YEAR, parts[0])
    // Calendar months are zero-based, so month 3 becomes index 2.
    calendar.set(Calendar.MONTH, parts[1] - 1)
    calendar.set(Calendar.DAY_OF_MONTH, parts[2])

    return SimpleDateFormat("E, MMM d, yyyy", Locale.getDefault()).format(calendar.time)
}

/**
 * Codes 0 and 7 are the free codes, matching getMembershipName.
 */
fun isPaidMembership(membership: Int): Boolean = membership != 7 && membership != 0

/**
 * Converts a membership code into its corresponding subscription type as a string.
 *
 * @return The subscription type as a string.
 */
fun getMembershipName(membership: Int): String = when (membership) {
    0, 7 -> "Free"
    5 -> "Premium"
    1 -> "Premium Admin"
    6 -> "Basic"
    10 -> "Premium +"
    else -> "Unknown"
}
