/*
 * Binds each course in the list to a recycled card: the title, a subtitle made from the course's
 * level and lesson count, a save icon chosen by the saved flag, and a thumbnail. The thumbnail is
 * drawn by the card's WebView through CourseImageLoader when the image URL ends in ".svg", and by
 * Glide into the image view otherwise. Clicks reach ItemClickHolder, which the holder is built on
 * with the adapter's listener, so the listener must be set before any holder is created.
 */
package llc.chinesepod.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.models.chinesepod.courses.GetCourses;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.CourseImageLoader;
import llc.chinesepod.android.utils.UserPreferences;
import llc.chinesepod.android.widgets.ItemClickListener;

/**
 * The playlists (courses) grid. Rows are inflated from UserPreferences.getPlaylistLayout(), the
 * tile or the long form, so re-attaching the adapter after a layout switch rebinds in the new form.
 * Taps on the card, the SVG thumbnail and the save button go to the listener with that view and
 * the adapter position.
 */
public class PlaylistsAdapter extends RecyclerView.Adapter<PlaylistsAdapter.PlaylistViewHolder> {

    private Context context;
    private List<GetCourses> courses;
    private ItemClickListener listener;

    public PlaylistsAdapter(Context context, List<GetCourses> courses, ItemClickListener listener) {
        this.context = context;
        this.courses = courses;
        this.listener = listener;
    }

    public List<GetCourses> getCourses() {
        return courses;
    }

    /**
     * The list is kept by reference and no change is notified; the caller refreshes.
     */
    public void setCourses(List<GetCourses> courses) {
        this.courses = courses;
    }

    /**
     * Returns null when there is no course or image name. A path that already points into the
     * app's data directory is used as it is. Any other name is placed under the course's id, so
     * course 12 with "a.svg" gives courseImagesUrl + "12/a.svg".
     */
    private static String buildImageUrl(GetCourses course) {
        if (course == null || course.getCourse_image() == null) return null;
        if (course.getCourse_image().contains("data/user/0/llc.chinesepod")) return course.getCourse_image();
        return ApiConfig.courseImagesUrl + course.getCourse_id() + "/" + course.getCourse_image();
    }

    /**
     * Not static, so each holder reads the adapter's listener field when it is constructed.
     */
    class PlaylistViewHolder extends ItemClickHolder {
        CardView card;
        AppCompatImageView thumbnail;
        WebView webviewSvg;
        AppCompatTextView title;
        AppCompatTextView subtitle;
        AppCompatImageButton btnSave;

        PlaylistViewHolder(View itemView) {
            super(itemView, listener);
            card = itemView.findViewById(R.id.card);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            webviewSvg = itemView.findViewById(R.id.webview_svg);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            btnSave = itemView.findViewById(R.id.btn_save);

            card.setOnClickListener(this);
            btnSave.setOnClickListener(this);
            // The WebView takes the touches itself, so a lifted finger on it is reported as a tap
            // on the SVG thumbnail.
            webviewSvg.setOnTouchListener(this::onWebTouch);
        }

        @SuppressLint("ClickableViewAccessibility")
        private boolean onWebTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP)
                onClick(view);
            // Returning false leaves the touch unconsumed, so the WebView still handles it as
            // usual.
            return false;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called and never reads the
        // null list.
        return courses == null ? 0 : courses.size();
    }

    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(UserPreferences.getPlaylistLayout(), parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
        GetCourses course = courses.get(position);

        holder.title.setText(course.getCourse_title());

        int lessonCount = course.getCount();
        String subtitleText = "";
        // A count of 0 or less leaves the count out. 1 gives "1 lesson" and 3 gives "3 lessons".
        if (lessonCount > 0) {
            subtitleText = lessonCount == 1 ? lessonCount + " lesson" : lessonCount + " lessons";
        }
        if (course.getLevel() != null && !course.getLevel().isEmpty()) {
            // The level goes first. Level "Elementary" with 3 lessons gives "Elementary, 3
            // lessons", and the same level with no count gives "Elementary".
            subtitleText = subtitleText.isEmpty() ? course.getLevel() : course.getLevel() + ", " + subtitleText;
        }
        holder.subtitle.setText(subtitleText);

        // A saved value of 0 shows the plain bookmark icon, and any other value shows the filled
        // one.
        holder.btnSave.setImageResource(course.getSaved() == 0 ? R.drawable.b_bookmark_02 : R.drawable.b_bookmark_02c);

        String imageUrl = buildImageUrl(course);
        // A null URL fails this test and goes to Glide, which then shows the placeholder drawable
        // in place of a picture.
        if (imageUrl != null && imageUrl.endsWith(".svg")) {
            // Holders are recycled, so each branch sets the visibility of both views, or a row
            // could keep the view that its previous course showed.
            holder.webviewSvg.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the image view's space in the layout while the SVG is shown, whereas
            // the other branch removes the WebView with GONE.
            holder.thumbnail.setVisibility(View.INVISIBLE);
            CourseImageLoader.loadCourseImage(holder.webviewSvg, imageUrl);
        } else {
            holder.webviewSvg.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .into(holder.thumbnail);
        }
    }
}
