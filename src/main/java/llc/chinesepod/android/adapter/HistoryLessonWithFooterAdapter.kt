/*
 * Shows recent history lessons in a RecyclerView as at most eight lesson rows followed by a footer
 * row. getItemCount and getItemViewType together decide where the footer sits, onCreateViewHolder
 * inflates a lesson or footer layout by that type, and onBindViewHolder fills each lesson row with
 * image, title, last-played media icon and a percentage progress bar. Tapping a lesson row
 * converts it and the whole dataList to JSON with Gson and passes them to LessonActivity, along
 * with which media to resume and its URI. Tapping the footer opens LessonHistoryActivity. dataList
 * is read by position both when binding and when clicking, so it must stay in step with the
 * changes the adapter has been notified of.
 */
package llc.chinesepod.android.adapter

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
import com.makeramen.roundedimageview.RoundedImageView

import llc.chinesepod.android.R
import llc.chinesepod.android.activities.LessonActivity
import llc.chinesepod.android.activities.LessonHistoryActivity
import llc.chinesepod.android.db.model.LessonDetailDB
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson
import llc.chinesepod.android.utils.gone

class HistoryLessonWithFooterAdapter(val context: Context, var dataList: MutableList<LessonDetailDB>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type for the footer row; every other position falls through to the superclass default
     * type, which onCreateViewHolder treats as a lesson row.
     */
    val FOOTER_VIEW = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var vh: RecyclerView.ViewHolder
        val layoutInflater = LayoutInflater.from(context)
        // Every view type other than FOOTER_VIEW gets the lesson layout, so a new row type would
        // need its own branch here.
        if (viewType == FOOTER_VIEW) {
            val view = layoutInflater.inflate(R.layout.item_history_more, parent, false)
            vh = HistoryMoreViewHolder(view);
            return vh;
        }
        val v = layoutInflater.inflate(R.layout.item_history_lesson, parent, false)
        vh = HistoryLessonViewHolder(v)
        return vh
    }

    // At most eight lessons are shown, followed by a "more" footer
    override fun getItemCount(): Int {
        // Examples: 3 lessons give 4 rows with the footer at index 3, 12 lessons give 9 rows with
        // the footer at index 8, and an empty list gives 0 rows with no footer at all.
        return if (dataList.size > 0) {
            if (dataList.size > 8)
                9
            else dataList.size + 1
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Index 8 is the footer when the list is longer than eight, and index dataList.size is the
        // footer when it is shorter (size 5 puts it at 5); each check covers one of those cases.
        if (position == 8) {
            return FOOTER_VIEW
        }
        if (position == dataList.size) {
            return FOOTER_VIEW
        }
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Exceptions while binding are only printed, so a failing row may keep partly stale
        // content from a recycled view.
        try {
            // Footer holders need no binding; lesson positions index dataList directly because the
            // footer always comes after them.
            if (holder is HistoryLessonViewHolder) {
                val db = dataList[position];
                val requestOptions = Glide.with(context).load(db.image)
                        .placeholder(R.drawable.image_placeholder)
                        .error(R.drawable.image_placeholder)
                requestOptions.into(holder.itemView.findViewById<RoundedImageView>(R.id.imgView))
                holder.itemView.findViewById<TextView>(R.id.titleView).text = db.title;
                // The icon shows only for a non-blank last_play; a value outside the four known
                // names leaves it visible with whatever drawable the recycled view already held.
                if (!db.last_play.isNullOrBlank()) {
                    holder.itemView.findViewById<ImageView>(R.id.img_type).visibility = View.VISIBLE
                    when (db.last_play) {
                        "Dialogue" -> {
                            holder.itemView.findViewById<ImageView>(R.id.img_type).setImageDrawable(context.getDrawable(R.drawable.b_dialogue_audio_01))
                        }
                        "Audio" -> {
                            holder.itemView.findViewById<ImageView>(R.id.img_type).setImageDrawable(context.getDrawable(R.drawable.b_audio_03))
                        }
                        "Video" -> {
                            holder.itemView.findViewById<ImageView>(R.id.img_type).setImageDrawable(context.getDrawable(R.drawable.b_video_04))
                        }
                        "Vocabulary" -> {
                            holder.itemView.findViewById<ImageView>(R.id.img_type).setImageDrawable(context.getDrawable(R.drawable.b_vocabulary_audio_01))
                        }
                    }

                } else
                    holder.itemView.findViewById<ImageView>(R.id.img_type).gone()
                db.apply {
                    // Length and progress must both be non-null and non-zero; the zero-length
                    // check also keeps the division from yielding infinity. For example, progress
                    // 30000 of length 120000 gives 0.25 * 100 = 25.
                    if (media_length != null && media_length != 0L && media_progress != null && media_progress != 0L) {
                        val value = ((media_progress!!.toFloat() / media_length!!) * 100).toInt()
                        holder.itemView.findViewById<ProgressBar>(R.id.progress).progress = value
                        holder.itemView.findViewById<ProgressBar>(R.id.progress).max = 100
                    } else {
                        // The reset is needed because a recycled view would otherwise keep the
                        // previous lesson's progress.
                        holder.itemView.findViewById<ProgressBar>(R.id.progress).progress = 0
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    fun onBindViewHolder123(holder: HistoryLessonViewHolder, position: Int) {
        val db = dataList[position];
        val requestOptions = Glide.with(context).load(db.image)
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
        requestOptions.into(holder.itemView.findViewById<RoundedImageView>(R.id.imgView))
        holder.itemView.findViewById<TextView>(R.id.titleView).text = db.title;
        if (!db.last_play.isNullOrBlank())
            when (db.last_play) {
                "Dialogue" -> {
                    holder.itemView.findViewById<ImageView>(R.id.img_type).setImageDrawable(context.getDrawable(R.drawable.b_dialogue_audio_01))
                }
                "Audio" -> {
                    holder.itemView.findViewById<ImageView>(R.id.img_type).setImageDrawable(context.getDrawable(R.drawable.b_audio_03))
                }
                "Video" -> {
                    holder.itemView.findViewById<ImageView>(R.id.img_type).setImageDrawable(context.getDrawable(R.drawable.b_video_04))
                }
                "Vocabulary" -> {
                    holder.itemView.findViewById<ImageView>(R.id.img_type).setImageDrawable(context.getDrawable(R.drawable.b_vocabulary_audio_01))
                }
            }
        else
            holder.itemView.findViewById<ImageView>(R.id.img_type).gone()
        db.apply {
            if (media_length != null && media_length != 0L && media_progress != null && media_progress != 0L) {
                val value = ((media_progress!!.toFloat() / media_length!!) * 100).toInt()
                holder.itemView.findViewById<ProgressBar>(R.id.progress).progress = value
                holder.itemView.findViewById<ProgressBar>(R.id.progress).max = 100
            } else {
                holder.itemView.findViewById<ProgressBar>(R.id.progress).progress = 0
            }
        }
    }

    /**
     * Holder for one lesson row; it is its own click listener and looks up the lesson at click
     * time through adapterPosition, not at bind time.
     */
    inner class HistoryLessonViewHolder(item: View) : RecyclerView.ViewHolder(item), View.OnClickListener {
        init {
            item.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // NO_POSITION occurs when the item was removed or the adapter is mid-update, so the
            // click is ignored.
            if (position != RecyclerView.NO_POSITION) {
                val db = dataList[position]
                val mIntent = Intent(context, LessonActivity::class.java)
                mIntent.putExtra("lesson", Gson().toJson(LibraryLesson(db)))
                // The full dataList, not just the eight visible rows, is sent as both lessonList
                // and queueList.
                val listLesson = dataList.map { LibraryLesson(it) }
                listLesson?.let {
                    mIntent.putExtra("lessonList", Gson().toJson(listLesson))
                    mIntent.putExtra("queueList", Gson().toJson(listLesson))
                }
                mIntent.putExtra("lastPosition", db.media_progress)
                var uri = ""
                // The media to resume comes from last_play: Dialogue and Vocabulary prefer a
                // non-blank dialoguePath or reviewPath over the matching mp3 field, and Video
                // tries last_pkay_url, then videoPath, then an empty string. Any other value, or
                // null, queues Lesson with an empty URI.
                if (db.last_play != null) {
                    try {
                        when (db.last_play) {
                            "Dialogue" -> {
                                mIntent.putExtra("queueToPlay", "Dialogue")
                                uri = if (!db.dialoguePath.isNullOrBlank()) db.dialoguePath else db.dialogue_mp3
                            }
                            "Video" -> {
                                mIntent.putExtra("queueToPlay", "Video")
                                uri = if (db.last_pkay_url != null) db.last_pkay_url!! else if (db.videoPath != null) db.videoPath!! else ""
                                Log.d("historyLesson", uri)
                            }
                            "Vocabulary" -> {
                                mIntent.putExtra("queueToPlay", "Vocabulary")
                                uri = if (!db.reviewPath.isNullOrBlank()) db.reviewPath else db.review_mp3
                            }
                            else -> {
                                mIntent.putExtra("queueToPlay", "Lesson")
                            }
                        }
                    } catch (e: Exception) {
                        // If evaluating the chosen source throws, the assignment never completes,
                        // so uri stays empty and queueToPlay is overwritten with Lesson.
                        Log.e("HistoryLesson", "${e.message}")
                        mIntent.putExtra("queueToPlay", "Lesson")
                    }
                } else {
                    mIntent.putExtra("queueToPlay", "Lesson")

                }
                mIntent.putExtra("lastLessonUri", uri)
                // With SINGLE_TOP, a LessonActivity already on top receives this Intent through
                // onNewIntent instead of a second copy being stacked.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(mIntent)

            }
        }
    }

    /**
     * Footer holder with no bound data; any tap opens the full history screen.
     */
    inner class HistoryMoreViewHolder(item: View) : RecyclerView.ViewHolder(item), View.OnClickListener {
        init {
            item.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            context.startActivity(Intent(context, LessonHistoryActivity::class.java))
        }
    }
}
