/*
 * Immutable data holder whose snake_case property names carry no SerializedName annotations.
 */
package llc.chinesepod.android.models.chinesepod.main

data class VideoPreroll(

    val video_tags: String,

    val ad_type: String,

    val duration: Int,

    val weight: Int,

    val start_time: String,

    val end_time: String,

    val image: String

)
