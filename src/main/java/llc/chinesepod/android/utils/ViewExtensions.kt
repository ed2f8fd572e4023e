/*
 * Adds visibility, text size and dialog helpers for views and activities. The set functions
 * compare with the current visibility and assign only on a change, and isDisplayed reads the same
 * as isVisible.
 */
@file:JvmName("ViewExtensions")

package llc.chinesepod.android.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import llc.chinesepod.android.R

fun View.isGone(): Boolean = (visibility == View.GONE)
fun View.isInvisible(): Boolean = (visibility == View.INVISIBLE)
fun View.isVisible(): Boolean = (visibility == View.VISIBLE)

fun View.setGone() {
    if (!isGone())
        visibility = View.GONE
}

fun View.setInvisible() {
    if (!isInvisible())
        visibility = View.INVISIBLE
}

fun View.setVisible() {
    if (!isVisible())
        visibility = View.VISIBLE
}

val View.isDisplayed get() = (visibility == View.VISIBLE)

fun TextView.setTextSizeSp(size: Float) {
    // The size is taken in scaled pixels, so it follows the user's font scale setting.
    setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
}

/**
 * Shows info dialogs about content.
 *
 * @param title The title of the dialog.
 * @param introduction The introduction of the lesson to be shown in the dialog.
 */
fun Activity.showIntroductionDialog(title: String, introduction: String) {
    // Introduction dialog
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    // The view is inflated with no parent, so the layout's root must itself be a TextView or the
    // cast below throws.
    @SuppressLint("InflateParams") val v = this.layoutInflater.inflate(R.layout.introduction_text, null)
    val text = v as TextView
    // The introduction is rendered as HTML, and LinkMovementMethod makes its links tappable inside
    // the dialog.
    text.text = Html.fromHtml(introduction)
    text.movementMethod = LinkMovementMethod.getInstance()
    builder.setView(text)
    builder.show()
}
