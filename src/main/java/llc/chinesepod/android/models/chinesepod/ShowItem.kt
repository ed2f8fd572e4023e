/*
 * Bundles a show number with the row view, title text and checkbox that display it.
 */
package llc.chinesepod.android.models.chinesepod

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

data class ShowItem(
        val show: Int,
        val view: View,
        val title: TextView,
        val checkBox: AppCompatCheckBox
)
