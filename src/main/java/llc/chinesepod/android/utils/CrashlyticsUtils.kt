/*
 * Writes a debug line every time. When Fabric is running, it sends the optional tagged message and
 * exception to Crashlytics. It also records the exception's full printed stack trace, with the tag
 * and message, as an "error"/"exception" event on the App.
 */
package llc.chinesepod.android.utils

import android.util.Log
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Hashtable
import llc.chinesepod.android.App

fun logCrashlytics(e: Exception? = null, priority: Int = Log.ERROR, tag: String = "", message: String = "") {
    Log.d("logCrashlytics", "CRASHLYTICS - LOG: ${e?.stackTrace}, $priority, $tag, $message")
    // Before Fabric is initialized, only the debug line above is written.
    if (!Fabric.isInitialized()) return
    if (tag.isNotEmpty() || message.isNotEmpty()) Crashlytics.log(priority, tag, message)
    e?.let {
        Crashlytics.logException(e)
        // The printed stack trace is captured as text so it fits the event's string map.
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        val stackTrace = sw.toString()
        pw.close()
        (Crashlytics.getInstance().context.applicationContext as App).trackEvent(
            "error",
            "exception",
            Hashtable<String, String>().apply {
                put("tag", tag)
                put("message", message)
                put("Exception", stackTrace)
            })
    }
}
