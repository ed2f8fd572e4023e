/*
 * Writes an optional message and an optional exception stack trace as separate log entries at one
 * priority, with LangApp as the tag when none is given; with both omitted, nothing is logged.
 */
package llc.chinesepod.android.utils

import android.util.Log

fun printLog(exception: Exception? = null, priority: Int = Log.ERROR, tag: String = "", message: String = "") {
    var logTag = tag
    if (tag.isEmpty())
        logTag = "LangApp"

    if(message.isNotEmpty()) {
        Log.println(priority, logTag, message)
    }

    exception?.let {
        Log.println(priority, logTag, Log.getStackTraceString(it))
    }
}
