/*
 * Kotlin extension properties and functions for Android views and activities cover visibility
 * checks and setters, snackbars, alert dialogs, soft keyboard control, animation and listener
 * wiring. The activity snackbar helpers find the root content view and pass the call to the View
 * version, which builds and shows the Snackbar. The dialog helpers each build an AlertDialog from
 * the calling activity, attach callbacks to its buttons and show it at once. No state is kept
 * between calls; each function acts only on the views, context or activity it is given.
 */
package llc.chinesepod.android.utils

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import llc.chinesepod.android.R

/**
 * Returns the on-screen pixel position of the view's centre as [x, y], or [0, 0] for a null view.
 * For example, a 100x40 view at screen position (20, 300) gives [70, 320].
 */
inline val View?.centerCoordinates: IntArray
    get() {
        val coordinates = intArrayOf(0, 0)
        if (this != null) {
            this.getLocationOnScreen(coordinates)
            coordinates[0] += this.getWidth() / 2
            coordinates[1] += this.getHeight() / 2
        }
        return coordinates
    }

inline val View.visible: Boolean
    get() = this.visibility == View.VISIBLE

inline val View.invisible: Boolean
    get() = this.visibility == View.INVISIBLE

inline val View.gone: Boolean
    get() = this.visibility == View.GONE

/**
 * These setters check the current state first, so calling them again does not assign visibility a
 * second time.
 */
inline fun View.visible() {
    if (this.visible) return
    this.visibility = View.VISIBLE
}

inline fun View.invisible() {
    if (this.invisible) return
    this.visibility = View.INVISIBLE
}

inline fun View.gone() {
    if (this.gone) return
    this.visibility = View.GONE
}

/**
 * Both activity overloads look up android.R.id.content, the activity's content root, and do
 * nothing if it is missing.
 */
fun FragmentActivity.showSnackBar(
    message: String,
    actionText: String? = null,
    length: Int = Snackbar.LENGTH_SHORT,
    action: (() -> Unit)? = null
) {
    findViewById<View>(android.R.id.content)?.showSnackBar(message, actionText, length, action)
}

fun AppCompatActivity.showSnackBar(
    message: String,
    actionText: String? = null,
    length: Int = Snackbar.LENGTH_SHORT,
    action: (() -> Unit)? = null
) {
    findViewById<View>(android.R.id.content)?.showSnackBar(message, actionText, length, action)
}

/**
 * A null receiver is ignored, so callers can pass a view that may not exist. The action button is
 * added only when actionText is non-null, so an action without text shows no button.
 */
fun View?.showSnackBar(
    message: String,
    actionText: String? = null,
    length: Int = Snackbar.LENGTH_SHORT,
    action: (() -> Unit)? = null
) {
    if(this == null) return
    val snackBar = Snackbar.make(this, message, length)
    if (actionText != null) {
        snackBar.setAction(actionText) {
            action?.invoke()
        }
    }
    snackBar.show()
}

/**
 * Maps the seek bar's integer progress 0..lastIndex onto seekOptions. With options [0.5, 1.0, 1.5,
 * 2.0], max is 3 and progress 2 means 1.5.
 */
fun Activity.showSliderDialog(
    seekOptions: List<Float>,
    currentSetting: Float,
    onNegative: (() -> Unit)? = null,
    onPositive: (Float) -> Unit
) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle("Playback Speed")
    val view = layoutInflater.inflate(R.layout.dialog_seek, null)
    val speedTextView = view.findViewById<AppCompatTextView>(R.id.playback_speed)
    val seekBarView = view.findViewById<View>(R.id.seek_bar) as AppCompatSeekBar
    speedTextView.text = currentSetting.toString()
    seekBarView.max = seekOptions.lastIndex
    // If currentSetting is not one of the options, the seek bar keeps its default progress while
    // the label still shows currentSetting.
    val indexOf = seekOptions.indexOf(currentSetting)
    if (indexOf != -1) {
        seekBarView.progress = indexOf
    }
    seekBarView
        .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                speedTextView.text = seekOptions[progress].toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    builder.setView(view)
    // Reads the progress at the moment Ok is pressed, so the value passed on is the option at the
    // bar's current index.
    builder.setPositiveButton("Ok") { _, _ ->
        onPositive.invoke(
            seekOptions[seekBarView.progress]
        )
    }
    builder.setNegativeButton("Cancel") { _, _ ->
        onNegative?.invoke()
    }
    builder.show()
}

/**
 * The title and the negative button are added only when given; the positive button is always
 * added.
 */
fun Activity.showConfirmationDialog(
    title: String? = null,
    message: String,
    negativeButton: String? = null,
    onNegative: (() -> Unit)? = null,
    positiveButton: String,
    onPositive: (() -> Unit)? = null
) {
    val builder = AlertDialog.Builder(this)
    title?.let { builder.setTitle(title) }
    builder.setMessage(message)
    if (negativeButton != null) {
        builder.setNegativeButton(negativeButton) { _, _ ->
            onNegative?.invoke()
        }
    }
    builder.setPositiveButton(positiveButton) { _, _ ->
        onPositive?.invoke()
    }
    builder.show()
}

@Suppress("CONFLICTING_OVERLOADS") // same declaration is public in ViewExtensions.kt
private fun Activity.showIntroductionDialog(title: String, introduction: String) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    val view = this.layoutInflater.inflate(
        R.layout.introduction_text,
        null
    ) as TextView
    view.text = Html.fromHtml(introduction)
    view.movementMethod = LinkMovementMethod.getInstance()
    builder.setView(view)
    builder.show()
}

inline val TextView.textString: String
    get() = this.text.toString()

inline val View.isVisible: Boolean
    get() = this.visibility == View.VISIBLE

/**
 * Does nothing when no view has focus, because hiding the keyboard needs that view's window token.
 */
fun hideSoftKeyboard(context: Context, currentFocus: View?) {
    currentFocus?.let {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager).hideSoftInputFromWindow(
                it.windowToken, 0
        )
    }
}

fun showSoftKeyboard(context: Context) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager).toggleSoftInput(
            InputMethodManager.SHOW_IMPLICIT,
            0
    )
}

/**
 * Rotates each view 45 degrees about its bottom-right corner once its size is known from layout.
 */
fun rotateFabLabel(vararg views: View) {
    for (view in views) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // gets called after layout has been done but before display
                // so the size is known when rotating around the bottom-right corner
                view.pivotX = view.width.toFloat()
                view.pivotY = view.height.toFloat()
                view.setRotation(45f)
                // Removing the listener here makes the rotation happen only on the first layout
                // pass and not on every later one.
                view.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this)
            }
        })
    }
}

/**
 * Calls NumberPicker's non-public changeValueByOne by reflection to step the value by one: true
 * steps up and false steps down. Any exception, such as the method not being found, is printed and
 * otherwise ignored.
 */
fun NumberPicker.changeValueByOne(increment: Boolean) {
    try {
        val method = this.javaClass.getDeclaredMethod(
            "changeValueByOne", Boolean::class.javaPrimitiveType)
        method.isAccessible = true
        method.invoke(this, increment)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * ObjectAnimator drives the view's setBackgroundColor through the "backgroundColor" property name.
 * ArgbEvaluator blends the colours channel by channel rather than as plain integers. The duration
 * is in milliseconds.
 */
fun View.transformBackgroundColor(startColor: Int, endColor: Int, duration: Long) {
    val colorObj = ObjectAnimator.ofObject(
        this,
        "backgroundColor",
        ArgbEvaluator(),
        startColor,
        endColor
    )
    with(colorObj) {
        this.duration = duration
        start()
    }
}

/**
 * Attaches one listener to many views at once, for example listener.setOnClickListeners(a, b, c).
 */
fun View.OnClickListener.setOnClickListeners(vararg views: View) {
    for (view in views) {
        view.setOnClickListener(this)
    }
}
fun View.OnLongClickListener.setOnLongClickListeners(vararg views: View) {
    for (view in views) {
        view.setOnLongClickListener(this)
    }
}

@Suppress("CONFLICTING_OVERLOADS") // same declaration is public in ViewExtensions.kt
private fun TextView.setTextSizeSp(size: Float) {
    this.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
}

/**
 * Builds a new list of the direct children, in index order, each time it is read; deeper
 * descendants are not included.
 */
val ViewGroup.children: List<View>
    get() = (0 until childCount).map { getChildAt(it) }

/**
 * Searches only direct children, comparing each child's tag with the given string by equality.
 */
fun ViewGroup.findViewsWithTag(tag: String) = this.children.filter { it.tag == tag }
