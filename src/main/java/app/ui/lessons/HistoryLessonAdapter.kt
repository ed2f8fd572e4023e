/*
 * Renders a history list of lessons. Each row has a cover image, a title and a badge chosen from
 * the lesson's track_type. Tapping a row opens that lesson in LessonActivity. All rows share one
 * view type, so onCreateViewHolder always builds a HistoryLessonViewHolder, and each holder
 * handles its own clicks. Errors while binding or opening a row are caught, so a bad row does not
 * stop the list.
 */
package app.ui.lessons

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import llc.chinesepod.android.R
import llc.chinesepod.android.activities.LessonActivity
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson
import llc.chinesepod.android.utils.setGone
import llc.chinesepod.android.utils.setVisible
import java.util.Locale

class HistoryLessonAdapter(
    context: Context,
    dataList: List<LibraryLesson>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val viewType = 1

    val context: Context
    var lessons: List<LibraryLesson>

    init {
        this.context = context
        this.lessons = dataList
    }

    override fun getItemCount(): Int {
        return lessons.size
    }

    override fun getItemViewType(position: Int): Int {
        // Delegating to the base class gives the default type 0 for every position, so all rows
        // use item_history_lesson.
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // If any step throws, the exception is printed and the rest of this row's binding is
        // skipped.
        try {
            val imgView: ImageView = viewHolder.itemView.findViewById(R.id.imgView)
            val titleView: TextView = viewHolder.itemView.findViewById(R.id.titleView)
            val imgType: ImageView = viewHolder.itemView.findViewById(R.id.img_type)
            val progress: ProgressBar = viewHolder.itemView.findViewById(R.id.progress)
            if (viewHolder is HistoryLessonViewHolder) {
                val lesson: LibraryLesson = lessons[position]
                Glide.with(context)
                    .load(lesson.image)
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .into(imgView)
                titleView.text = (lesson.title)

                // lastAccessDate starts as track_type, and below it is rewritten into its
                // normalized form before matching.
                var lastAccessDate: String? = lesson.track_type

                // Both branches set the badge's visibility explicitly, because a recycled row may
                // still be hidden or shown from an earlier lesson.
                if (lastAccessDate == null || lastAccessDate.isBlank()) {
                    imgType.setGone()

                } else {
                    imgType.setVisible()
                    // The first character is upper-cased and the rest lower-cased: "video" and
                    // "VIDEO" both become "Video".
                    val start: String = lastAccessDate.substring(0, 1)
                    // Blank values were handled above, so the string has at least one character
                    // and index 1 is in range. A leading space, as in " video", survives
                    // normalization and matches no case below.
                    val end: String = lastAccessDate.substring(1).lowercase(Locale.ROOT)
                    lastAccessDate = start.uppercase(Locale.ROOT) + end
                    // Types other than these four hide the badge.
                    when (lastAccessDate) {
                        "Video" -> imgType.setImageDrawable(context.getDrawable(R.drawable.b_video_04))

                        "Vocabulary" -> imgType.setImageDrawable(
                            context.getDrawable(
                                R.drawable.b_vocabulary_audio_01
                            )
                        )

                        "Dialogue" -> imgType.setImageDrawable(
                            context.getDrawable(
                                R.drawable.b_dialogue_audio_01
                            )
                        )

                        "Audio" -> imgType.setImageDrawable(context.getDrawable(R.drawable.b_audio_03))

                        else -> imgType.setGone()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_history_lesson, viewGroup, false)
        return HistoryLessonViewHolder(view)
    }

    inner class HistoryLessonViewHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        override fun onClick(view: View) {
            try {
                val index = adapterPosition
                // Taps while the holder has no adapter position (-1) are ignored.
                if (index != -1) {
                    val lesson: LibraryLesson = lessons[index]
                    val intent = Intent(context, LessonActivity::class.java)
                    intent.putExtra("lesson", Gson().toJson(lesson))
                    // lessonList and queueList carry the same serialized list.
                    intent.putExtra("lessonList", Gson().toJson(lessons))
                    intent.putExtra("queueList", Gson().toJson(lessons))
                    // progress is divided by 100.0 and then multiplied by 2000000. For example,
                    // progress 25 gives 500000, and toLong drops any fraction.
                    intent.putExtra(
                        "lastPosition",
                        ((lesson.progress) / 100.0 * 2000000).toLong()
                    )
                    intent.putExtra("lastLessonUri", "history_lesson_from_api_withno_lasturi")
                    intent.putExtra("queueToPlay", "Lesson")
                    // With SINGLE_TOP, a LessonActivity already at the top of the task receives
                    // this intent instead of a new instance being created. NO_ANIMATION suppresses
                    // the transition.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
                Log.e("HistoryLesson", "Continuous Watching: could not open the lesson", e)
            }
        }

        init {
            view.setOnClickListener(this)
        }
    }


}
