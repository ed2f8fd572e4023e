/*
 * A GridLayoutManager that logs an IndexOutOfBoundsException thrown during layout rather than
 * letting it crash, plus a helper that chooses a column count from a width.
 */
package llc.chinesepod.android.widgets

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class WrapContentGridLayoutManager(context: Context, spans: Int) : GridLayoutManager(context, spans) {

    // Layout may throw IndexOutOfBoundsException; it is logged instead of crashing
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // The layout pass is abandoned for this round and children may stay in their previous
            // positions.
            e.printStackTrace()
        }

    }

    companion object {

        @JvmStatic
        fun spanCountFor(width: Int, columnsMultiplier: Boolean): Int {
            return if (columnsMultiplier) {
                when {
                    width >= 900 -> 3
                    width >= 600 -> 2
                    else -> 1
                }
            } else {
                when {
                    width >= 900 -> 2
                    else -> 1
                }
            }
        }
    }
}
