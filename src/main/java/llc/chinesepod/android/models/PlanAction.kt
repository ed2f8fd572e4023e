package llc.chinesepod.android.models

/**
 * What a plan's main button does. Its name is the button's text; enabled tells whether it can be
 * pressed.
 */
enum class PlanAction(val enabled: Boolean) {
    UNAVAILABLE(false)
}
