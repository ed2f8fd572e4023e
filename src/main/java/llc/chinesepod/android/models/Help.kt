package llc.chinesepod.android.models

import llc.chinesepod.android.R

/**
 * Gets a HelpItem from a String. Unknown or null queries give the "unknown" tip.
 */
fun getHelpItemFromQuery(query: String?) : HelpItem {
  // Lower-casing makes matching case-insensitive, so "PlayPause" and "playpause" give the same
  // tip. A null query stays null and falls to the unknown tip.
  val lower = query?.lowercase()

  // Every tip found here carries a screenshot drawable, unlike several entries in getHelpList.
  return when(lower) {
    "playpause" -> HelpItem(
        R.string.help_tip_title_play_pause_button,
        R.string.help_tip_body_play_pause_button,
        R.drawable.help_screen_play_pause_button
    )
    "repeat" -> HelpItem(
        R.string.help_tip_title_repeat,
        R.string.help_tip_body_repeat,
        R.drawable.help_screen_repeat
    )
    "queue" -> HelpItem(
        R.string.help_tip_title_queue,
        R.string.help_tip_body_queue,
        R.drawable.help_screen_queue
    )
    "filter" -> HelpItem(
        R.string.help_tip_title_filter_bar,
        R.string.help_tip_body_filter_bar,
        R.drawable.help_screen_filter
    )
    "introduction" -> HelpItem(
        R.string.help_tip_title_title_introduction,
        R.string.help_tip_body_title_introduction,
        R.drawable.help_screen_title_introduction
    )
    "breakdown" -> HelpItem(
        R.string.help_tip_title_breakdown,
        R.string.help_tip_body_breakdown,
        R.drawable.help_screen_breakdown
    )
    else -> HelpItem(
        R.string.help_tip_title_unknown,
        R.string.help_tip_body_unknown,
        R.drawable.help_screen_unknown
    )
  }
}

/**
 * Returns all help tips.
 * The title ids are used to get the title text from resources
 * The body ids are used to get the body text from resources
 * The screenshot ids are drawable ids, or 0 where a tip has no screenshot
 */
fun getHelpList(): List<HelpItem> {
  // Chromecast, fullscreen and media controller tips appear only in this list, not through
  // getHelpItemFromQuery. Entries with 0 have no screenshot, and 0 is never a valid resource id,
  // so callers test for it before loading a drawable.
  return listOf(
      HelpItem(
          R.string.help_tip_title_play_pause_button,
          R.string.help_tip_body_play_pause_button,
          0
      ),
      HelpItem(
          R.string.help_tip_title_repeat,
          R.string.help_tip_body_repeat,
          0
      ),
      HelpItem (
          R.string.help_tip_title_queue,
          R.string.help_tip_body_queue,
          R.drawable.help_screen_queue
      ),
      HelpItem(
          R.string.help_tip_title_filter_bar,
          R.string.help_tip_body_filter_bar,
          0
      ),
      HelpItem(
          R.string.help_tip_title_title_introduction,
          R.string.help_tip_body_title_introduction,
          R.drawable.help_screen_title_introduction
      ),
      HelpItem(
          R.string.help_tip_title_breakdown,
          R.string.help_tip_body_breakdown,
          R.drawable.help_screen_breakdown
      ),
      HelpItem(
          R.string.help_tip_title_chromecast,
          R.string.help_tip_body_chromecast,
          0
      ),
      HelpItem(
          R.string.help_tip_title_fullscreen,
          R.string.help_tip_body_fullscreen,
          0
      ),
      HelpItem(
          R.string.help_tip_title_media_controller,
          R.string.help_tip_body_media_controller,
          0
      )
  )
}
