package llc.chinesepod.android.events

/**
 * Posted when playback is started or paused, so that play buttons can redraw from the player.
 */
class PlayPauseEvent
