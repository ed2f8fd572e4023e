package llc.chinesepod.android.events

/**
 * Posted when the stored account type may have changed after the user info was refreshed.
 */
class AccountTypeEvent
