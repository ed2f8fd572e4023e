/*
 * A ViewPager whose height is taken from its tallest child rather than from the parent's height
 * spec.
 */
package llc.chinesepod.android.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

// Sizes the pager to the height of its tallest page.
class AutoHeightViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxHeight = 0
        (0 until childCount).forEach { index ->
            val view = getChildAt(index)
            // UNSPECIFIED height lets each page report its natural height whatever limit the
            // parent set.
            view.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val h = view.measuredHeight
            if (h > maxHeight) {
                maxHeight = h
            }
        }
        // The width spec passes through unchanged; the height becomes exactly the tallest page, or
        // 0 with no children.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY))
    }

}
