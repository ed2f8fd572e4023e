/*
 * Ties a Level to the list row that shows it: its view, title text and checkbox.
 */
package llc.chinesepod.android.models.chinesepod

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

data class LevelItem(val level: Level, val view: View, val title: TextView, val checkbox: AppCompatCheckBox)
