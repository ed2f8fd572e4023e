/*
 * Bundles a request code, result code and optional result Intent.
 */
package llc.chinesepod.android.models

import android.content.Intent

data class ActivityResult(
        val requestCode: Int = 0 ,
        val resultCode: Int = 0,
        val data: Intent? = null
)
