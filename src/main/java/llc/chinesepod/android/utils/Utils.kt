/*
 * Top-level helpers used across the app: cached API-level flags, device and locale info, intents
 * to open links or hand text to an external dictionary, theme-attribute lookups and small list and
 * number utilities. Most functions are stateless extensions on Context, List or FragmentManager.
 * The exceptions share a database: insertPlayLessonRecord writes one timestamped row per lesson
 * play, and isPlayingAd reads the rows from the last seven days to decide whether an ad is due.
 */
package llc.chinesepod.android.utils

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import java.text.DecimalFormat
import java.util.Locale

import llc.chinesepod.android.App
import llc.chinesepod.android.db.PlayCounterDao
import llc.chinesepod.android.db.model.PlayCounter
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson

/**
 * Evaluated once when the file loads, since the running SDK level cannot change during a process;
 * the isX() functions below only expose these cached values.
 */
private val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
private val isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
private val isMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
private val isNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
private val isOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

fun isKitKat() = isKitKat
fun isLollipop() = isLollipop
fun isMarshmallow() = isMarshmallow
fun isNougat() = isNougat
fun isOreo() = isOreo

fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // The prefix check is case-sensitive, so manufacturer "acme" with model "acme X1" gives "Acme
    // X1", while model "X1" gives "Acme X1" through the else branch.
    return when (model.startsWith(manufacturer)) {
        true -> model.capitalize()
        else -> manufacturer.capitalize() + " " + model
    }
}

@Suppress("DEPRECATION")
fun Context.getLocale(): Locale = when {
    // From API 24 the configuration holds a locale list and the first entry is taken; older levels
    // read the single deprecated locale field.
    isNougat -> when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> resources.configuration.locales.get(0)
        else -> resources.configuration.locale
    }
    else -> resources.configuration.locale
}

fun Context.versionName(): String = try {
    // Reads this app's own package; if the lookup throws NameNotFoundException the caller receives
    // an empty string rather than an exception.
    packageManager.getPackageInfo(packageName, 0).versionName
} catch (e: PackageManager.NameNotFoundException) {
    ""
}

/**
 * Matches the fully qualified service class name exactly against the running services the system
 * reports.
 */
fun Context.isServiceRunning(className: String): Boolean =
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getRunningServices(Integer.MAX_VALUE).any { className == it.service.className }

fun Context.openLink(link: String) {
    try {
        Intent(Intent.ACTION_VIEW, Uri.parse(link)).also { startActivity(it) }
    } catch (e: Exception) {
        // A missing handler shows a browser hint; any other exception shows a generic message.
        e.printStackTrace()
        if (e is ActivityNotFoundException) {
            Toast.makeText(this, "A browser must be installed to open url links", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Unable to open the link", Toast.LENGTH_SHORT).show()
        }
    }
}


/**
 * Converts the list of integers to an int array.
 *
 * @receiver the List<Int> being converted.
 * @return the IntArray constructed from the List<Int>.
 */
fun List<Int>.toIntArray(): IntArray {
    val intArray = IntArray(size)
    for ((index, element) in withIndex()) {
        intArray[index] = element
    }
    return intArray
}

/**
 * Retrieves a drawable from the attributes of the current theme.
 *
 * @param attr      the id of the attribute to retrieve (e.g. [R.attr.colorAccent])
 * @return the drawable of the resource at the given attribute
 */
fun Context.getStyledDrawableFromAttr(attr: Int): Drawable? {
    // The resource id is read before recycle(), because a recycled TypedArray must not be used
    // again; an id of 0 means the theme does not set the attribute, so null is returned.
    val ta = theme.obtainStyledAttributes(intArrayOf(attr))
    val resId = ta.getResourceId(0, 0)
    ta.recycle()
    return if (resId != 0) ContextCompat.getDrawable(this, resId) else null
}

fun Context.getResIdFromAttr(attr: Int): Int = TypedValue().let {
    // resolveRefs is true, so references are followed to the final resource; -1 is returned when
    // the theme lacks the attribute.
    return if (theme.resolveAttribute(attr, it, true)) it.resourceId else -1
}

fun Context.getResColorFromAttr(attr: Int): Int = TypedValue().let {
    return if (theme.resolveAttribute(attr, it, true)) it.data else -1
}

fun Context.getResString(res: Int): String = resources.getString(res)

/**
 * Tags with no matching fragment are dropped, so the list keeps the order of the tags but can be
 * shorter than them.
 */
fun FragmentManager.findFragmentsByTags(vararg tags: String): List<Fragment> = tags.mapNotNull { findFragmentByTag(it) }

fun Context.getRandArrayString(arrayId: Int): String = resources.getStringArray(arrayId)
        .let { data -> data[(0 + Math.random() * data.size).toInt()] }

fun <T> MutableList<T>.swap(index1: Int, index2: Int) {
    // Indices are not checked, so an out-of-range index throws; passing the same index twice
    // leaves the list unchanged.
    val tmp = this[index1]
    this[index1] = this[index2]
    this[index2] = tmp
}

/**
 * Translate provided Chinese from Pleco
 *
 * @param text the word that needs translation
 */
inline fun Context.lookUpInPleco(text: String) {
    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, text)
    val packgmanager = packageManager
    // Lists every activity that accepts a plain-text ACTION_SEND; the first one whose class name
    // equals the launcher string is chosen.
    val list = packgmanager.queryIntentActivities(intent, 0)
    var plecoResolve: ResolveInfo? = null
    val it = list.iterator()
    while (it.hasNext()) {
        val info = it.next()
        if (info.activityInfo.name == "com.pleco.chinesesystem.PlecoDictLauncherActivity") {
            plecoResolve = info
            break
        }
    }
    if (plecoResolve != null) {
        // Setting the class name makes the intent explicit, so the text goes straight to that
        // activity without a chooser.
        intent.setClassName(plecoResolve.activityInfo.packageName, plecoResolve.activityInfo.name)
        startActivity(intent)
    } else {
        Toast.makeText(this, "Pleco is not installed on this device", Toast.LENGTH_SHORT).show()
    }
}

@Suppress("CONFLICTING_OVERLOADS") // same declaration is public in AppUtils2.kt
private inline fun Context.copyToClipboard(text: String) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).apply {
        setPrimaryClip(ClipData.newPlainText("label", text))
        // this@copyToClipboard is required because inside apply the receiver is the
        // ClipboardManager, not the Context.
        Toast.makeText(this@copyToClipboard, "$text copied to clipboard", Toast.LENGTH_SHORT).show()
    }
}

fun <T, V> List<T>.inBounds(pos: Int, block: (T) -> V?): V? {
    // Gives null both for an index outside the list and when block itself returns null; with size
    // 3, pos 3 or -1 skips block.
    return if (pos in 0 until size) {
        block(this[pos])
    } else null
}

fun floatForm(d: Double): String {
    // "#.##" keeps at most two decimals and drops trailing zeros, so 1.5 formats as "1.5" and 2.0
    // as "2"; the separator follows the default locale.
    val df = DecimalFormat("#.##")
    return df.format(d)
}

fun bytesToHuman(size: Long): String {
    val Kb: Long = 1024
    val Mb = Kb * Kb
    val Gb = Mb * Kb
    val Tb = Gb * Kb
    val Pb = Tb * Kb
    val Eb = Pb * Kb

    // Negative sizes also fall in this branch, so -5 gives "-5 byte"; otherwise 1536 lands in the
    // Kb range and gives "1.5 Kb".
    if (size < Kb) return floatForm(size.toDouble()) + " byte"
    if (size in Kb..Mb - 1) return floatForm(size.toDouble() / Kb) + " Kb"
    if (size in Mb..Gb - 1) return floatForm(size.toDouble() / Mb) + " Mb"
    if (size in Gb..Tb - 1) return floatForm(size.toDouble() / Gb) + " Gb"
    if (size in Tb..Pb - 1) return floatForm(size.toDouble() / Tb) + " Tb"
    if (size in Pb..Eb - 1) return floatForm(size.toDouble() / Pb) + " Pb"
    return if (size >= Eb) floatForm(size.toDouble() / Eb) + " Eb" else "???"
}

fun filterFreeLesson(lessons: List<LibraryLesson>): List<LibraryLesson>{
    return lessons.filter { i-> i.free == 1}
}

fun isPlayingAd(v3_id: String,myApp: App):Boolean{
    Log.d("isPlayingAd","current Lesson : "+v3_id)
    val now = System.currentTimeMillis()
    val playCounterDao: PlayCounterDao =myApp.getDaoSession().getPlayCounterDao()
    // 604800000 ms is seven days (7 × 24 × 3600 × 1000), so only plays from the last week up to
    // now are counted.
    val amountOfWeek = playCounterDao.queryBuilder().where(
            PlayCounterDao.Properties.TimeStamp.le(now),
            PlayCounterDao.Properties.TimeStamp.ge(now-604800000)).list()

    Log.d("isPlayingAd","amountOfWeek size : "+amountOfWeek.size)

    val uniqueLessons = amountOfWeek.map { i -> i.v3_id }.distinct()
    Log.d("isPlayingAd","uniqueLessons size : "+uniqueLessons.size)
    Log.d("isPlayingAd",uniqueLessons.toString())

    // An ad is due only when more than two distinct lessons were played this week and the
    // requested lesson is not one of them: with A, B and C played, asking for D gives true, asking
    // for B gives false. This function writes nothing, so calling insertPlayLessonRecord for the
    // same lesson first makes it return false.
    if(uniqueLessons.size > 2){
        Log.d("isPlayingAd","1")
        if(uniqueLessons.contains(v3_id)){Log.d("isPlayingAd","11")
            return false}
        Log.d("isPlayingAd","12")
        return true
    }else{Log.d("isPlayingAd","2")
        return false }
}

fun insertPlayLessonRecord(v3_id: String ,myApp: App){
    val now = System.currentTimeMillis()
    val playCounterDao: PlayCounterDao =myApp.getDaoSession().getPlayCounterDao()
    // Each call adds a new row with a count of 1 and the current time; repeated plays of one
    // lesson are not merged.
    val newCounter = PlayCounter()
    newCounter.setNo(1)
    newCounter.setTimeStamp(now)
    newCounter.setV3_id(v3_id)
    playCounterDao.insert(newCounter)
}

/**
 * @param value - a value between inputMin and inputMax
 * @param inputMin - lowest possible input value to map
 * @param inputMax - highest possible input value to map
 * @param outputMin - the lowest value of the mapped outcome
 * @param outputMax - the highest value of the mapped outcome
 * @return returns a value between outputMin and outputMax depending on location between inputMin and inputMax
 */
fun getScaleBetweenRange(value:Float, inputMin:Float, inputMax:Float , outputMin:Float, outputMax:Float):Float{
    if(value < inputMin){
        return outputMin
    }else if(value > inputMax){
        return outputMax
    }

    // Inside the range the value is interpolated linearly: value 5 with input 0..10 and output
    // 100..200 gives scale 0.5 and result 150. If inputMin equals inputMax and value equals both,
    // the division is 0/0 and the result is NaN.
    val scale = (value - inputMin) / (inputMax - inputMin)
    return (outputMin * (1 - scale) + outputMax * scale)
}

/**
 * Debug print hook; prints nothing in this build.
 * @param text - The String to print.
 */
fun printlnD(text: String) {
}
