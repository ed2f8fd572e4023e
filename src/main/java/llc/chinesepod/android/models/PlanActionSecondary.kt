package llc.chinesepod.android.models

/**
 * What a plan's secondary button does; enabled tells whether it can be pressed.
 */
enum class PlanActionSecondary(val enabled: Boolean) {
    NONE(false),
    OPEN_PAYMENTS_WEBSITE(true)
}
