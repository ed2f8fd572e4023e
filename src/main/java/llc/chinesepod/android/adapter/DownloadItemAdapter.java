package llc.chinesepod.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.utils.ApiConfig;

/**
 * The downloaded lessons: each row shows the lesson image and title and which of its media files
 * are on the device. A tap on the row or on its option button goes to the listener with that view
 * and the adapter position, which indexes the list given here.
 */
public class DownloadItemAdapter extends RecyclerView.Adapter<DownloadItemAdapter.DownloadViewHolder> {

    /**
     * Click on a view inside a download row; position is the row's adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    private List<LessonDetailDB> lessons;
    private Context context;
    private ItemClickListener listener;

    public DownloadItemAdapter(List<LessonDetailDB> lessons, Context context, ItemClickListener listener) {
        this.lessons = lessons;
        this.context = context;
        this.listener = listener;
    }

    /**
     * The list is kept by reference and no change is notified; the caller refreshes.
     */
    public void setLessons(List<LessonDetailDB> lessons) {
        this.lessons = lessons;
    }

    public List<LessonDetailDB> getLessons() {
        return lessons;
    }

    /**
     * The downloaded image file when there is one. Otherwise device paths and anything containing
     * "http" pass through unchanged, and a bare name is joined to v3_id and hash: v3_id 42, hash
     * "ab12", image "c.jpg" gives s3ContentsUrl + "42/ab12/c.jpg". Null when there is no image.
     */
    private static String buildImageUrl(LessonDetailDB lesson) {
        if (lesson.getImgPath() != null && !lesson.getImgPath().isEmpty()) return lesson.getImgPath();
        String image = lesson.getImage();
        if (image == null) return null;
        if (image.contains("data/user/0/llc.chinesepod") || image.contains("http")) return image;
        return ApiConfig.s3ContentsUrl + lesson.getV3_id() + "/" + lesson.getHash_code() + "/" + image;
    }

    /**
     * Names the files on the device in the order video, lesson, dialogue, review, e.g.
     * "Lesson, Dialogue".
     */
    private static String describeFiles(LessonDetailDB lesson) {
        StringBuilder files = new StringBuilder();
        appendIfPresent(files, lesson.getVideoPath(), "Video");
        appendIfPresent(files, lesson.getLessonPath(), "Lesson");
        appendIfPresent(files, lesson.getDialoguePath(), "Dialogue");
        appendIfPresent(files, lesson.getReviewPath(), "Review");
        return files.toString();
    }

    private static void appendIfPresent(StringBuilder files, String path, String name) {
        if (path == null || path.isEmpty()) return;
        if (files.length() > 0) files.append(", ");
        files.append(name);
    }

    class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AppCompatImageView thumbnail;
        AppCompatTextView title;
        AppCompatTextView subtitle;
        AppCompatImageButton optionButton;

        DownloadViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            optionButton = itemView.findViewById(R.id.option_button);

            itemView.setOnClickListener(this);
            optionButton.setOnClickListener(this);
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
        return lessons == null ? 0 : lessons.size();
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_download, parent, false);
        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        LessonDetailDB lesson = lessons.get(position);

        holder.title.setText(lesson.getTitle());
        String subtitle = describeFiles(lesson);
        if (lesson.getLevel() != null && !lesson.getLevel().isEmpty()) {
            subtitle = subtitle.isEmpty() ? lesson.getLevel() : lesson.getLevel() + ": " + subtitle;
        }
        holder.subtitle.setText(subtitle);

        Glide.with(context)
                .load(buildImageUrl(lesson))
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(holder.thumbnail);
    }
}
