/*
 * Maps account type codes and access level strings to access decisions, labels and refresh checks.
 * Access levels rank premium above basic, and basic above free. The expiry helpers parse a
 * yyyy-MM-dd string into a Calendar, which gives either a count of days left or a formatted date.
 */
package llc.chinesepod.android.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * A null or unrecognized user level is granted access. For example, user "basic" with content
 * "premium" gives false.
 */
fun hasAccess(userAccess: String?, contentAccess: String?): Boolean {
    return when(userAccess) {
        "premium" -> true
        "free", "unknown access" -> {
            contentAccess == "free"
        }
        "basic" -> {
            contentAccess in listOf("basic", "free")
        }
        else -> true
    }
}

/**
 * Returns true only when the new level is lower than the old one, or when the old level is null or
 * unrecognized.
 */
fun shouldUpdateContentAccess(oldAccess: String?, newAccess: String?): Boolean {
    return when (oldAccess) {
        "free" -> false
        "basic" -> newAccess == "free"
        "premium" -> {
            newAccess == "free" || newAccess == "basic"
        }
        else -> true
    }
}

fun subscriptionTimeRemaining(expiry: String): Long {
    // yyyy-MM-dd
    val expirationDateArr = expiry.split("-").map { it.toInt() }

    if (expirationDateArr.size != 3) {
        return 0L
    }

    // Calendar months are zero-based, hence the minus one. The current time of day is kept, so the
    // difference runs from now to the same clock time on the expiry date.
    val exp = Calendar.getInstance().apply {
        set(Calendar.YEAR, expirationDateArr[0])
        set(Calendar.MONTH, expirationDateArr[1] - 1)
        set(Calendar.DATE, expirationDateArr[2])
    }

    val now = Calendar.getInstance()

    val differenceMs = exp.timeInMillis - now.timeInMillis

    // toDays truncates, so an expiry 36 hours away gives 1, and a past date gives a negative
    // count.
    return TimeUnit.MILLISECONDS.toDays(differenceMs)
}

fun expirationDate(expiry: String): String {
    if (expiry.isEmpty()) return expiry
    val expirationDateArr = expiry.split("-").map { it.toInt() }

    if (expirationDateArr.size != 3) {
        return expiry
    }

    val exp = Calendar.getInstance().apply {
        set(Calendar.YEAR, expirationDateArr[0])
        set(Calendar.MONTH, expirationDateArr[1] - 1)
        set(Calendar.DATE, expirationDateArr[2])
    }

    val sdf = SimpleDateFormat("E, MMM d, yyyy", Locale.getDefault())

    return sdf.format(exp.time)
}

// 15 minutes
fun shouldUpdateUserInfo(lastUpdate: Long): Boolean {
    return System.currentTimeMillis() - lastUpdate > 900000
}

// 45 minutes
fun shouldUpdateSessionId(lastUpdate: Long): Boolean {
    return System.currentTimeMillis() - lastUpdate > 2700000
}

fun getAccountTypeString(accountType: Int) : String {
    return when(accountType) {
        1, 5, 10 -> {
            "premium"
        }
        6 -> {
            "basic"
        }
        7 -> {
            "free"
        }
        else -> {
            "unknown access"
        }
    }
}

fun isFreeAccount(accountType: Int) : Boolean {
    return accountType == 7
}

fun isSubscriber(accountType: Int) : Boolean {
    return !(accountType == 7 || accountType == 0)
}

fun localizedAccountType(type: Int) : String {
    return when(type){
        1 -> "Premium Admin"
        5 -> "Premium"
        10 -> "Premium +"
        6 -> "Basic"
        7 -> "Free"
        else -> "Unknown"
    }
}
