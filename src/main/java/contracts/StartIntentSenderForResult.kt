/*
 * Defines an activity-result contract that launches an IntentSenderRequest and returns the raw
 * result code and data intent, unchanged, as an ActivityResult.
 */
package contracts

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract

class StartIntentSenderForResult : ActivityResultContract<IntentSenderRequest, ActivityResult>() {

    override fun createIntent(context: Context, input: IntentSenderRequest): Intent {
        // The request travels as a Parcelable extra under a fixed key, on an intent with a fixed
        // action.
        return Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
            .putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    companion object
}
