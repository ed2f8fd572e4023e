package llc.chinesepod.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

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
public class LessonAdapter3 extends RecyclerView.Adapter<LessonAdapter2.LessonViewHolder> {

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

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public LessonAdapter2.LessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(UserPreferences.getLessonLayoutAlt(), parent, false);
        return new LessonAdapter2.LessonViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull LessonAdapter2.LessonViewHolder holder, int position) {
        LibraryLesson item = items.get(position);
        // An entry without a nested lesson is shown from its own fields.
        LibraryLesson lesson = item.getLesson() != null ? item.getLesson() : item;
        holder.bind(context, lesson, item.getBookmark(), item.getStudied());
    }
}
