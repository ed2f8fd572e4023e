/*
 * Shows completed lessons from the local database as rows with a cover image and a title, and
 * opens a lesson when a row is tapped. onBindViewHolder loads each image with Glide, using the
 * same placeholder while loading and on error. The view holder's click handler converts the tapped
 * lesson and the whole list to LibraryLesson, serializes both to JSON and passes them to
 * LessonActivity.
 */
package llc.chinesepod.android.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import llc.chinesepod.android.R
import llc.chinesepod.android.activities.LessonActivity
import llc.chinesepod.android.db.model.LessonDetailDB
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson

class HistoryCompletedAdapter(
        var context: Context,
        var dataList: List<LessonDetailDB>
) : RecyclerView.Adapter<HistoryCompletedAdapter.HistoryCompletedViewHolder>() {

    inner class HistoryCompletedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val pos = adapterPosition
            // adapterPosition is NO_POSITION when the holder is no longer tied to a row, for
            // example during removal, and in that case the tap is ignored.
            if (pos != RecyclerView.NO_POSITION) {
                try {
                    val content = dataList[pos]
                    val intent = Intent(context, LessonActivity::class.java)
                    intent.putExtra("lesson", Gson().toJson(LibraryLesson(content)))
                    // The full list is sent with the tapped lesson, in adapter order.
                    val libraries = dataList.map { LibraryLesson(it) }
                    intent.putExtra("lessonList", Gson().toJson(libraries))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryCompletedViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_history_completed, parent, false)
        return HistoryCompletedViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: HistoryCompletedViewHolder, position: Int) {
        val content = dataList[position]

        Glide.with(context).load(content.image)
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(holder.itemView.findViewById<RoundedImageView>(R.id.imgView))
        holder.itemView.findViewById<TextView>(R.id.titleView).text = content.title
    }
}
