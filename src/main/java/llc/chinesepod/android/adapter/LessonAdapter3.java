package llc.chinesepod.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.utils.UserPreferences;
import llc.chinesepod.android.widgets.ItemClickListener;

/**
 * The lessons of one course. Each item is a course entry that carries the full lesson under
 * getLesson(); the row shows that lesson, while bookmark and studied are read from the entry,
 * where the course screen updates them. Rows are inflated from
 * UserPreferences.getLessonLayoutAlt(). Taps on the card and on the menu button go to the listener
 * with that view and the adapter position.
 */
public class LessonAdapter3 extends RecyclerView.Adapter<LessonAdapter3.CourseLessonViewHolder> {

    private Context context;
    private List<LibraryLesson> items;
    private ItemClickListener listener;

    public LessonAdapter3(Context context, List<LibraryLesson> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public List<LibraryLesson> getItems() {
        return items;
    }

    class CourseLessonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView card;
        AppCompatImageView thumbnail;
        AppCompatTextView title;
        AppCompatTextView subtitle;
        AppCompatImageButton btnMore;

        CourseLessonViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            btnMore = itemView.findViewById(R.id.btn_more);

            card.setOnClickListener(this);
            btnMore.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Skips clicks while the row has no adapter position, such as during removal.
            if (position == RecyclerView.NO_POSITION || listener == null) return;
            listener.onItemClick(v, position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public CourseLessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(UserPreferences.getLessonLayoutAlt(), parent, false);
        return new CourseLessonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CourseLessonViewHolder holder, int position) {
        LibraryLesson item = items.get(position);
        // An entry without a nested lesson is shown from its own fields.
        LibraryLesson lesson = item.getLesson() != null ? item.getLesson() : item;

        holder.title.setText(lesson.getTitle());
        holder.subtitle.setText(LessonAdapter2.buildSubtitle(lesson, item.getBookmark(), item.getStudied()));

        Glide.with(context)
                .load(LessonAdapter2.buildImageUrl(lesson))
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(holder.thumbnail);
    }
}
