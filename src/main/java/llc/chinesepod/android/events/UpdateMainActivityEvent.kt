package llc.chinesepod.android.events

/**
 * Posted (sticky) when the main screen's mini-player should be refreshed; needUpdate false asks
 * for nothing.
 */
class UpdateMainActivityEvent(val needUpdate: Boolean)
