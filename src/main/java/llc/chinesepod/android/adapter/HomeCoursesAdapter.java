/*
 * Lists courses as cards with a title, a lesson count and a thumbnail. Tapping a card opens the
 * course screen with that course passed as a JSON extra. getThumbnailUrl turns a course's image
 * name into a full URL. onBindViewHolder shows SVG thumbnails in a WebView and everything else
 * through Glide in an image view. Taps on the WebView are forwarded to the card so both open the
 * course.
 */
package llc.chinesepod.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.CoursesActivity;
import llc.chinesepod.android.models.chinesepod.courses.GetCourses;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.CourseImageLoader;

public class HomeCoursesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<GetCourses> courses;
    Context context;

    public HomeCoursesAdapter(List<GetCourses> courses, Context context) {
        this.courses = courses;
        this.context = context;
    }

    /**
     * Returns null for a null course or a null image name. Otherwise it prefixes the name, so
     * course id 42 with image "a.png" becomes ApiConfig.courseImagesUrl + "42/a.png".
     */
    public static String getThumbnailUrl(GetCourses course) {
        String thumbnail = null;
        if (course != null) {
            thumbnail = course.getCourse_image();
            // images stored on the device are used as they are
            if (thumbnail != null
                    && !thumbnail.contains("data/user/0/llc.chinesepod")) {
                thumbnail = ApiConfig.courseImagesUrl
                        + course.getCourse_id() + "/"
                        + course.getCourse_image();
            }
        }
        return thumbnail;
    }

    class HomeCoursesViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.card)
        CardView card;
        @BindView(R.id.thumbnail)
        AppCompatImageView thumbnail;
        @BindView(R.id.web_thumbnail)
        WebView web_thumbnail;
        @BindView(R.id.title)
        AppCompatTextView title;
        @BindView(R.id.subtitle)
        AppCompatTextView subtitle;
        @BindView(R.id.screen)
        View screen;

        public HomeCoursesViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Without this, a WebView consumes taps and the card underneath would never be
            // clicked.
            web_thumbnail.setOnTouchListener(this::onWebTouch);
        }

        @SuppressLint("ClickableViewAccessibility")
        private boolean onWebTouch(View view, MotionEvent event) {
            // forward taps on the web thumbnail to the card
            if (event.getAction() == MotionEvent.ACTION_UP)
                card.performClick();

            // Returning false leaves the event to the WebView as well.
            return false;
        }

        @OnClick({R.id.card})
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A holder being removed or not yet laid out has no position, and the tap is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            switch (v.getId()) {
                case R.id.card:
                    // The whole course is serialized with Gson under the key "courseData" for
                    // CoursesActivity to read.
                    String courseString = new Gson().toJson(courses.get(position));
                    Intent intent = new Intent(context, CoursesActivity.class);
                    intent.putExtra("courseData", courseString);
                    context.startActivity(intent);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GetCourses course =
                courses.get(position);

        String courseThumbnail = getThumbnailUrl(course);

        ((HomeCoursesViewHolder) holder).title.setText(course.getCourse_title());

        int lessonCount = course.getCount();
        // A count of zero or less leaves the subtitle empty, e.g. 0 shows nothing, 1 shows "1
        // lesson" and 3 shows "3 lessons".
        String subtitle_text = "";

        if (lessonCount > 0) {
            if (lessonCount == 1) // make the lesson plural when this is correct
                subtitle_text = lessonCount + " lesson";
            else
                subtitle_text = lessonCount + " lessons";
        }

        ((HomeCoursesViewHolder) holder).subtitle.setText(subtitle_text);

        // Only URLs ending in ".svg" go to the WebView. A null URL takes the Glide branch, which
        // shows the placeholder on failure.
        if (courseThumbnail != null && courseThumbnail.endsWith(".svg")) {
            ((HomeCoursesViewHolder) holder).web_thumbnail.setVisibility(View.VISIBLE);

            CourseImageLoader.loadCourseImage(((HomeCoursesViewHolder) holder).web_thumbnail, courseThumbnail);
        } else {
            ((HomeCoursesViewHolder) holder).web_thumbnail.setVisibility(View.GONE);
            Glide.with(context)
                    .load(courseThumbnail)
                    .error(R.drawable.image_placeholder)
                    .into(((HomeCoursesViewHolder) holder).thumbnail);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same card layout, so viewType is not checked.
        View view = LayoutInflater.from(context).inflate(R.layout.card_playlist_home, parent, false);
        return new HomeCoursesViewHolder(view);
    }
}
