/*
 * Groups small helpers for the app: a clipboard copy with a toast, theme attribute lookup,
 * free-lesson filtering, list swapping and handing a word to an external app through a custom URI
 * scheme. recordPlay and shouldShowAd share the PlayCounter table through the app's DAO session.
 * Each play adds a timestamped row, and the ad check later counts the distinct lessons among
 * recent rows, so plays must be recorded for the check to ever return true.
 */
@file:JvmName("AppUtils2")

package llc.chinesepod.android.utils

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.widget.Toast
import llc.chinesepod.android.App
import llc.chinesepod.android.db.PlayCounterDao
import llc.chinesepod.android.db.model.PlayCounter
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson

private val SDK_AT_LEAST_KITKAT  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
private val SDK_AT_LEAST_LOLLIPOP  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
private val SDK_AT_LEAST_MARSHMALLOW  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
private val SDK_AT_LEAST_NOUGAT  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
/**
 * Each flag is computed once from the running device's SDK level when the file's class is loaded.
 */
private val SDK_AT_LEAST_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

fun Context.copyToClipboard(text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("label", text)
    clipboard.setPrimaryClip(clip)

    Toast.makeText(this, "$text copied to clipboard", Toast.LENGTH_SHORT).show()
}

/**
 * Returns filtered free lessons
 */
fun filterFreeLessons(lessons: List<LibraryLesson>): List<LibraryLesson> {
    return lessons.filter { it.free == 1 }
}

fun Context.resolveThemeResourceId(attr: Int): Int {
    val typedValue = TypedValue()
    // References are followed while resolving, and -1 comes back when the theme lacks the
    // attribute, so callers must check for it before using the id.
    return if(theme.resolveAttribute(attr, typedValue, true)) {
        typedValue.resourceId
    } else {
        -1
    }
}

fun Context.getResourceString(resId: Int): String {
    val result = resources.getString(resId)
    return result
}

fun recordPlay(v3_id: String, myApp: App) {
    val con = myApp
    val tsLong = System.currentTimeMillis()
    val playCountDao = con.daoSession.playCounterDao
    // Each call inserts a fresh row with count 1 rather than updating an existing one, and
    // shouldShowAd later selects these rows by timestamp.
    val songPLay = PlayCounter()
    songPLay.no = 1
    songPLay.timeStamp = tsLong
    songPLay.v3_id = v3_id
    playCountDao.insert(songPLay)
}

fun isSdkOreoOrLater() = SDK_AT_LEAST_OREO

fun shouldShowAd(v3_id: String, myApp: App): Boolean {
    Log.d("isPlayingAd", "current Lesson : $v3_id")

    val con = myApp
    val tsLong = System.currentTimeMillis()
    val playCountDao = con.daoSession.playCounterDao
    // Loads rows whose timestamp lies between now minus 604800000 ms and now, with both ends
    // inclusive.
    val amountOfWeek: MutableList<PlayCounter> = playCountDao.queryBuilder().where(PlayCounterDao.Properties.TimeStamp.le(tsLong), PlayCounterDao.Properties.TimeStamp.ge(tsLong - 604800000)).list()
    Log.d("isPlayingAd", "amountOfWeek size : ${amountOfWeek.size}")

    val listOfStrings = ArrayList<String?>()
    for (i in amountOfWeek) {
        listOfStrings.add(i.v3_id)
    }

    // A null lesson id among the rows counts as one distinct entry.
    val uniqueLessons = listOfStrings.distinct()
    Log.d("isPlayingAd", "uniqueLessons size : ${uniqueLessons.size}")
    Log.d("isPlayingAd", "$uniqueLessons")

    // Example: recent plays of lessons A, B and C with current lesson D gives true, while current
    // lesson A, or only A and B played, gives false.
    if (uniqueLessons.size > 2) {
        Log.d("isPlayingAd", "1")
        if (uniqueLessons.contains(v3_id)) { // if user plays more than 2 different lessons and if the amountOfWeek has the current lesson
            Log.d("isPlayingAd", "11")
            return false
        } else {
            Log.d("isPlayingAd", "12")
            return true
        }
    } else {
        Log.d("isPlayingAd", "2")
        return false
    }
}

fun Context.openInPleco(word: String) {
    val encodedUrl = Uri.encode(word)
    // The word is percent-encoded so spaces and non-ASCII characters survive as the q query value.
    val uri = Uri.parse("plecoapi://x-callback-url/s?q=$encodedUrl")
    val i = Intent(Intent.ACTION_VIEW, uri)
    try {
        startActivity(i)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "Pleco is not installed on this device", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Both indices must be in range or the list throws, and swapping an index with itself leaves the
 * list unchanged.
 */
public fun<T : Any> MutableList<T>.swapItems(first: Int, second: Int) {
    val aux = this[first]
    this[first] = this[second]
    this[second] = aux

}
