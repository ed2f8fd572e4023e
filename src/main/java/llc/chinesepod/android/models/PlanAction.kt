package llc.chinesepod.android.models

import llc.chinesepod.android.R

/**
 * What a plan's main button does. text is the button's text; enabled tells whether it can be
 * pressed.
 */
enum class PlanAction(val enabled: Boolean, val text: Int) {
    UNAVAILABLE(false, R.string.subscription_unavailable),
    SUBSCRIBE(true, R.string.subscription_subscribe)
}
