/*
 * Lets the user choose three font sizes (characters, pinyin, target) on number pickers and stores
 * the choice in UserPreferences. onCreate gets the preferences object from the application, and
 * onCreateDialog then builds the pickers from it. The three buttons store the picked values, reset
 * all sizes, or leave everything unchanged.
 */
package llc.chinesepod.android.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import llc.chinesepod.android.App
import llc.chinesepod.android.R
import llc.chinesepod.android.utils.UserPreferences

class FontSizeDialog : AppCompatDialogFragment() {

    lateinit var myApp: App
    lateinit var appSettings:UserPreferences

    /**
     * The fragment lifecycle runs this before onCreateDialog, so appSettings is set by the time
     * the pickers read from it. The host activity's application must be an App, or the cast
     * throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myApp = activity!!.application as App
        appSettings = myApp.appComponent
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!,R.style.CustomAlertDialogStyle)

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The view is inflated with no parent because the dialog builder attaches it through
        // setView.
        val view = inflater.inflate(R.layout.dialog_font_size, null)

        // All three pickers share one min to max range from the preferences. Wrapping is off, so
        // scrolling stops at the ends instead of jumping from max back to min.
        val charactersPicker = view.findViewById<NumberPicker>(R.id.characters_picker).apply {
           setMinValue(appSettings.getMinFontSize())
           setMaxValue(appSettings.getMaxFontSize())
           setValue(appSettings.getCharacterFontSize())
           setWrapSelectorWheel(false)
        }

        val pinyinPicker = view.findViewById<NumberPicker>(R.id.pinyin_picker).apply {
            setMinValue(appSettings.getMinFontSize())
            setMaxValue(appSettings.getMaxFontSize())
            setValue(appSettings.getPinyinFontSize())
            setWrapSelectorWheel(false)
        }

        val targetPicker = view.findViewById<NumberPicker>(R.id.target_picker).apply {
            setMinValue(appSettings.getMinFontSize())
            setMaxValue(appSettings.getMaxFontSize())
            setValue(appSettings.getTargetFontSize())
            setWrapSelectorWheel(false)
        }

        builder.apply {
            setTitle("Font Size")
            setView(view)
            // Picker values are read only when Ok is pressed, so scrolling and then cancelling
            // leaves the stored sizes as they were.
            setPositiveButton("Ok") { dialogInterface, id -> applySettings(this@FontSizeDialog,charactersPicker,pinyinPicker,targetPicker,dialogInterface,id) }
            setNegativeButton("Cancel") { dialogInterface, id -> doNothing(dialogInterface,id) }
            setNeutralButton("Reset") { dialogInterface, id -> resetSettings(this@FontSizeDialog,dialogInterface,id) }
        }

        return builder.create()
    }

    /**
     * All three sizes are set before a single saveChanges call, so they are stored together.
     */
    private fun applySettings(dialog:FontSizeDialog,characters:NumberPicker,pinyin:NumberPicker,target:NumberPicker,dialogInterface: DialogInterface, id: Int){
        dialog.appSettings.apply {
            setCharacterFontSize(characters.value)
            setPinyinFontSize(pinyin.value)
            setTargetFontSize(target.value)
            saveChanges()
        }
    }

    /**
     * Like applySettings, the reset is followed by saveChanges.
     */
    private fun resetSettings(dialog:FontSizeDialog,dialogInterface: DialogInterface, id: Int){
       dialog.appSettings.apply {
           resetFontSizes()
           saveChanges()
       }
    }

    private fun doNothing(dialogInterface: DialogInterface, id: Int){

    }

}
