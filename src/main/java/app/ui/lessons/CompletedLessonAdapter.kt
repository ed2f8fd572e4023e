/*
 * Shows lessons as rows with a cover image and a title, and opens a lesson screen when a row is
 * tapped. onCreateViewHolder inflates each row, and its holder registers itself as the row's click
 * listener. onBindViewHolder fills the row from lessons at that position. On a tap the holder
 * reads the same list at its current adapter position and passes the chosen lesson and the whole
 * list to LessonActivity as Gson JSON strings.
 */
package app.ui.lessons

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import llc.chinesepod.android.R
import llc.chinesepod.android.activities.LessonActivity
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson

class CompletedLessonAdapter(
    context: Context,
    dataList: List<LibraryLesson>
) : RecyclerView.Adapter<CompletedLessonAdapter.CompletedLessonViewHolder>() {

    var context: Context
    var lessons: List<LibraryLesson>

    init {
        this.context = context
        this.lessons = dataList
    }

    override fun getItemCount(): Int {
        return lessons.size
    }

    override fun onBindViewHolder(viewHolder: CompletedLessonViewHolder, position: Int) {
        val lesson: LibraryLesson = lessons[position]
        val titleView: TextView = viewHolder.itemView.findViewById(R.id.titleView)
        val imgView: ImageView = viewHolder.itemView.findViewById(R.id.imgView)
        // The same placeholder shows while the image loads and when loading fails, so a recycled
        // row does not keep showing the previous lesson's picture.
        Glide.with(context)
            .load(lesson.image)
            .placeholder(R.drawable.image_placeholder)
            .error(R.drawable.image_placeholder)
            .into(imgView)
        titleView.text = lesson.title
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): CompletedLessonViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_history_completed, viewGroup, false)
        return CompletedLessonViewHolder(view)
    }

    inner class CompletedLessonViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        override fun onClick(view: View) {
            // adapterPosition is -1 (RecyclerView.NO_POSITION) while the row is being removed or
            // is not yet laid out, and such taps are ignored.
            val index = adapterPosition
            if (index != -1) {
                // An exception while building or starting the intent is caught and reported with a
                // short toast, so the tap does not crash the screen.
                try {
                    val lesson: LibraryLesson = lessons.get(index)
                    val intent = Intent(context, LessonActivity::class.java)
                    intent.putExtra("lesson", Gson().toJson(lesson))
                    intent.putExtra("lessonList", Gson().toJson(ArrayList(lessons)))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(context, "Unable to open this lesson", Toast.LENGTH_SHORT).show()
                }
            }
        }

        init {
            view.setOnClickListener(this)
        }
    }
}
