/*
 * A row of dot images marking which pager page is current. setPageCount rebuilds the row, and
 * setSelected gives the selected drawable to one dot and the unselected drawable to all the
 * others. Both drawables come from XML attributes or default dot resources and are set once at
 * construction.
 */
package llc.chinesepod.android.widgets

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import llc.chinesepod.android.R

class PagerIndicator @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Kept in the same order as the child views, so a list index is the page index.
     */
    val dots = mutableListOf<AppCompatImageView>()
    /**
     * The same Drawable instance is set on every dot that shows it.
     */
    val selectedIndicator: Drawable?
    val unselectedIndicator: Drawable?

    init {
        // Each drawable attribute falls back to a default dot resource when absent.
        val a: TypedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.PagerIndicator, 0, 0)
        val selectedDrawableRes = when {
            a.hasValue(R.styleable.PagerIndicator_selectedDrawable) ->
                a.getResourceId(R.styleable.PagerIndicator_selectedDrawable, R.drawable.indicator_dot_selected)
            else -> R.drawable.indicator_dot_selected
        }
        val unselectedDrawableRes = when {
            a.hasValue(R.styleable.PagerIndicator_unselectedDrawable) ->
                a.getResourceId(R.styleable.PagerIndicator_unselectedDrawable, R.drawable.indicator_dot_unselected)
            else -> R.drawable.indicator_dot_unselected
        }

        a.recycle()

        selectedIndicator = ContextCompat.getDrawable(context, selectedDrawableRes)
        unselectedIndicator = ContextCompat.getDrawable(context, unselectedDrawableRes)
    }

    fun setPageCount(count: Int, selectedIndex: Int) {
        // Clearing both the child views and the list keeps them in step when the count changes.
        removeAllViews()
        dots.clear()
        (0 until count).forEach {
            val iv = AppCompatImageView(context).apply {
                setImageDrawable(unselectedIndicator)
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // Margins are raw pixels, not dp.
                    setMargins(4, 0, 4, 0)
                }
                layoutParams = params
            }
            dots.add(iv)
            addView(iv)
        }

        // A selectedIndex outside 0 until count leaves every dot unselected.
        setSelected(selectedIndex)
    }

    /**
     * Null or an index with no matching dot leaves all dots unselected.
     */
    fun setSelected(integer: Int?) {
        dots.forEachIndexed { index, view ->
            if (integer == null || index != integer) {
                view.setImageDrawable(unselectedIndicator)
            } else {
                view.setImageDrawable(selectedIndicator)
            }
        }
    }

}
