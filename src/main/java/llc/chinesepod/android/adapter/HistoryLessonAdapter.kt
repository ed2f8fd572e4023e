/*
 * Lists locally stored lessons (LessonDetailDB rows) with a thumbnail, title, an icon for the last
 * played media kind and a progress bar, and opens LessonActivity when a row is tapped. Binding and
 * clicks both read dataList by position, so the list must stay in step with what the RecyclerView
 * was last notified about. On a tap, the inner holder sends the tapped lesson, the whole list
 * (serialized twice, as lessonList and queueList), the saved playback position and a media URI
 * chosen by last_play.
 */
package llc.chinesepod.android.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import llc.chinesepod.android.R
import llc.chinesepod.android.activities.LessonActivity
import llc.chinesepod.android.db.model.LessonDetailDB
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson
import llc.chinesepod.android.utils.gone

class HistoryLessonAdapter(val context: Context, var dataList: MutableList<LessonDetailDB>): RecyclerView.Adapter<HistoryLessonAdapter.HistoryLessonViewHolder>(){
    inner class HistoryLessonViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener{
        init {
            view.setOnClickListener (this)
        }

        override fun onClick(v: View?) {
            // adapterPosition is NO_POSITION while the item is being removed or the layout is
            // pending; the check keeps that value from indexing dataList.
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION){
                val lessonObject = dataList[position]
                val i = Intent(context, LessonActivity::class.java)
                i.putExtra("lesson", Gson().toJson(LibraryLesson(lessonObject)))
                i.putExtra("lessonList", Gson().toJson(dataList.map { x -> LibraryLesson(x) }))
                i.putExtra("queueList", Gson().toJson(dataList.map { x -> LibraryLesson(x) }))
                // media_progress is the same field onBindViewHolder uses for the progress bar, so
                // playback resumes from the point the bar shows.
                i.putExtra("lastPosition", lessonObject.media_progress)

                // last_play selects both the queue name and the URI; any value other than
                // Vocabulary, Video or Dialogue, including null or "Audio", takes the Lesson
                // branch.
                when (lessonObject.last_play) {
                    "Vocabulary" -> {
                        i.putExtra("queueToPlay", "Vocabulary")
                        // A non-blank local path is preferred; otherwise the remote review_mp3 is
                        // sent, which may itself be null.
                        val path = if (lessonObject.reviewPath.isNullOrBlank()){
                            lessonObject.review_mp3
                        }else{
                            lessonObject.reviewPath
                        }
                        i.putExtra("lastLessonUri", path)
                    }
                    "Video" -> {
                        i.putExtra("queueToPlay", "Video")
                        // Only null triggers each fallback here, so lastLessonUri is
                        // last_pkay_url, then videoPath, then an empty string, and is never null
                        // in this branch.
                        val path = lessonObject.last_pkay_url ?: lessonObject.videoPath ?: ""
                        i.putExtra("lastLessonUri", path)
                        Log.d("historyLesson", path)
                    }
                    "Dialogue" -> {
                        i.putExtra("queueToPlay", "Dialogue")
                        val path = if (lessonObject.dialoguePath.isNullOrBlank()){
                            lessonObject.dialogue_mp3
                        }else{
                            lessonObject.dialoguePath
                        }
                        i.putExtra("lastLessonUri", path)
                    }
                    else -> {
                        i.putExtra("queueToPlay", "Lesson")
                        val path = if (lessonObject.lessonPath.isNullOrBlank()){
                            lessonObject.radio_quality_mp3
                        }else{
                            lessonObject.lessonPath
                        }
                        i.putExtra("lastLessonUri", path)
                    }
                }
                // With SINGLE_TOP, an existing LessonActivity already on top of the stack receives
                // this intent instead of a second instance being created.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                context.startActivity(i)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryLessonViewHolder {
        // Passing parent with attachToRoot false gives the row the parent's layout params and lets
        // RecyclerView attach it itself.
        return HistoryLessonViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history_lesson2, parent, false))
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: HistoryLessonViewHolder, position: Int) {
        val lessonObject = dataList[position]
        Glide.with(context)
            .load(lessonObject.image)
            .placeholder(R.drawable.image_placeholder)
            .error(R.drawable.image_placeholder)
            .into(holder.itemView.findViewById<ImageView>(R.id.imgView))
        holder.itemView.findViewById<TextView>(R.id.titleView).text = lessonObject.title

        // A null or blank last_play hides the type icon; a recycled row that had hidden it is made
        // visible again in the else branch.
        if (lessonObject.last_play.isNullOrBlank()) {
            holder.itemView.findViewById<ImageView>(R.id.img_type).gone()
        } else {
            holder.itemView.findViewById<ImageView>(R.id.img_type).visibility = View.VISIBLE
            when (lessonObject.last_play) {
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
        }

        // Both values must be non-null and non-zero; the length check prevents dividing by zero.
        // Example: progress 30000 and length 120000 give 30000 / 120000 * 100 = 25, truncated by
        // toInt.
        if ((lessonObject.media_length != null && lessonObject.media_length != 0L)
            && (lessonObject.media_progress != null && lessonObject.media_progress != 0L)){
            val progress = (lessonObject.media_progress!!.toFloat() / lessonObject.media_length!! * 100).toInt()
            holder.itemView.findViewById<ProgressBar>(R.id.progress).progress = progress
            holder.itemView.findViewById<ProgressBar>(R.id.progress).max = 100
        }else{
            // Rows are recycled, so the bar is reset to 0 explicitly rather than keeping a
            // previous lesson's value.
            holder.itemView.findViewById<ProgressBar>(R.id.progress).progress = 0
        }

    }
}
