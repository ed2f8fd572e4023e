package llc.chinesepod.android.models

/**
 * How long a plan runs. descriptor is the word shown after the price, as in "$29/month".
 */
enum class PlanDuration(val descriptor: String) {
    MONTHLY("month"),
    QUARTERLY("3 months"),
    ANNUAL("year")
}
