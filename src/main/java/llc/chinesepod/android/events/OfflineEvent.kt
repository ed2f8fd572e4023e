package llc.chinesepod.android.events

/**
 * Posted when the downloaded-only mode is switched; isOffline is the new mode.
 */
class OfflineEvent(val isOffline: Boolean)
