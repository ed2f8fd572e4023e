/*
 * Shows one row per queued lesson track, with the lesson title and its track name. setCurrent
 * stores the playing lesson id and track in two fields and rebinds every row. onBindViewHolder
 * then compares each row against those fields to choose bold or normal text. QueueViewHolder
 * reports taps to the adapter's listener.
 */
package llc.chinesepod.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.widgets.ItemClickListener;

/**
 * Lists queued lesson tracks: each item is a lesson whose queueTrackToPlay names the track
 * (Lesson, Dialogue, Vocabulary or Video). The item matching the current lesson and track is shown
 * in bold. A tap goes to the listener with the row's position.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> {

    private Context context;
    private List<LibraryLesson> dataList;
    private ItemClickListener listener;
    /**
     * currentId and currentTrack are read only while binding. Changing them without a rebind would
     * leave the old row bold, which is why setCurrent notifies.
     */
    private String currentId;
    private String currentTrack;

    public QueueAdapter(Context context, List<LibraryLesson> dataList, ItemClickListener listener) {
        this.context = context;
        this.dataList = dataList;
        this.listener = listener;
    }

    public List<LibraryLesson> getDataList() {
        return dataList;
    }

    /**
     * Marks the lesson and track that are playing now; null ids mark nothing.
     */
    public void setCurrent(String lessonId, String track) {
        this.currentId = lessonId;
        this.currentTrack = track;
        // Every row is rebound because the rows that were current and that are now current are not
        // tracked by position.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public QueueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_queue, parent, false);
        return new QueueViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QueueViewHolder holder, int position) {
        LibraryLesson lesson = dataList.get(position);
        holder.title.setText(lesson.getTitle());
        holder.track.setText(lesson.getQueueTrackToPlay());
        // The id and the track must both match. For example, a current pair of "42" and "Dialogue"
        // bolds lesson 42's Dialogue row but not its Vocabulary row. A null lesson id fails
        // equals, so that row stays normal.
        boolean isCurrent = currentId != null && currentId.equals(lesson.getId())
                && currentTrack != null && currentTrack.equals(lesson.getQueueTrackToPlay());
        // Normal is set explicitly because a recycled holder may still be bold from an earlier
        // row.
        holder.title.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public class QueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView track;

        public QueueViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.queue_title);
            track = itemView.findViewById(R.id.queue_track);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap while the row has no adapter position, such as during removal, is dropped. So
            // is a tap when no listener was given.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemClick(v, position);
            }
        }
    }
}
