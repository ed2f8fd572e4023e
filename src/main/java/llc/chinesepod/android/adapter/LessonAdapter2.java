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
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.UserPreferences;
import llc.chinesepod.android.widgets.ItemClickListener;

/**
 * The lessons grid of the Lessons tab. Rows are inflated from UserPreferences.getLessonLayout(),
 * item_lesson2 or item_lesson2_long, so re-attaching the adapter after a layout switch rebinds in
 * the new form. Taps on the card and on the menu button go to the listener with that view and the
 * adapter position.
 */
public class LessonAdapter2 extends RecyclerView.Adapter<LessonAdapter2.LessonViewHolder> {

    private Context context;
    private List<LibraryLesson> lessons;
    private ItemClickListener listener;

    /**
     * The list is kept by reference, so lessons the caller adds show after it notifies.
     */
    public LessonAdapter2(Context context, List<LibraryLesson> lessons, ItemClickListener listener) {
        this.context = context;
        this.lessons = lessons;
        this.listener = listener;
    }

    public List<LibraryLesson> getLessons() {
        return lessons;
    }

    /**
     * Null lesson or image gives null. Device paths and anything containing "http" pass through
     * unchanged. Otherwise id, hash and name are joined: id 42, hash "ab12", image "c.jpg" gives
     * s3ContentsUrl + "42/ab12/c.jpg".
     */
    static String buildImageUrl(LibraryLesson lesson) {
        if (lesson == null || lesson.getImage() == null) return null;
        if (lesson.getImage().contains("data/user/0/llc.chinesepod") || lesson.getImage().contains("http"))
            return lesson.getImage();
        return ApiConfig.s3ContentsUrl + lesson.getId() + "/" + lesson.getHash_code() + "/" + lesson.getImage();
    }

    /**
     * The level, then "Bookmarked" and "Studied" when set, e.g. "Elementary, Studied".
     */
    static String buildSubtitle(LibraryLesson lesson, int bookmark, int studied) {
        StringBuilder subtitle = new StringBuilder();
        if (lesson.getLevel() != null) subtitle.append(lesson.getLevel());
        if (bookmark == 1) subtitle.append(subtitle.length() > 0 ? ", " : "").append("Bookmarked");
        if (studied == 1) subtitle.append(subtitle.length() > 0 ? ", " : "").append("Studied");
        return subtitle.toString();
    }

    /**
     * A lesson row, also used by LessonAdapter3: taps go to the listener it is given.
     */
    static class LessonViewHolder extends ItemClickHolder {
        CardView card;
        AppCompatImageView thumbnail;
        AppCompatTextView title;
        AppCompatTextView subtitle;
        AppCompatImageButton btnMore;

        LessonViewHolder(View itemView, ItemClickListener listener) {
            super(itemView, listener);
            card = itemView.findViewById(R.id.card);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            btnMore = itemView.findViewById(R.id.btn_more);

            card.setOnClickListener(this);
            btnMore.setOnClickListener(this);
        }

        /**
         * Shows the lesson's title and image, with the bookmark and studied marks given.
         */
        void bind(Context context, LibraryLesson lesson, int bookmark, int studied) {
            title.setText(lesson.getTitle());
            subtitle.setText(buildSubtitle(lesson, bookmark, studied));

            Glide.with(context)
                    .load(buildImageUrl(lesson))
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .into(thumbnail);
        }
    }

    @Override
    public int getItemCount() {
        return lessons == null ? 0 : lessons.size();
    }

    @NonNull
    @Override
    public LessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(UserPreferences.getLessonLayout(), parent, false);
        return new LessonViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull LessonViewHolder holder, int position) {
        LibraryLesson lesson = lessons.get(position);
        holder.bind(context, lesson, lesson.getBookmark(), lesson.getStudied());
    }
}
