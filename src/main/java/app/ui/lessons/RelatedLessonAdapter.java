/*
 * RecyclerView adapter for related lessons shown inside a LessonActivity. Each row loads an image
 * and a title. A tap finishes the current lesson screen and starts a new LessonActivity with the
 * tapped lesson and the whole list as JSON. Lessons with a non-empty video also get a flag to play
 * immediately.
 */
package app.ui.lessons;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.utils.ApiConfig;

public class RelatedLessonAdapter extends RecyclerView.Adapter<RelatedLessonAdapter.RelatedLessonViewHolder> {

      private Context context;

      private LayoutInflater inflater;

      private List<LibraryLesson> lessons;

      public RelatedLessonAdapter(Context context, List<LibraryLesson> lessons) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.lessons = lessons;
      }

      @Override
      public int getItemCount() {
            return this.lessons.size();
      }

      @Override
      public void onBindViewHolder(RelatedLessonAdapter.RelatedLessonViewHolder holder, int position) {
            ImageView imageView = holder.imageView;
            TextView titleView = holder.titleView;

            try {
                  // Exceptions while binding are swallowed. Unlike
                  // LibraryLessonAdapter.buildImageUrl, the URL is always built from
                  // ApiConfig.s3ContentsUrl, id, hash code and image, with no check for local
                  // paths, full URLs or a null image. Example: id 7, hash h1 and image a.png give
                  // s3ContentsUrl + "7/h1/a.png".
                  LibraryLesson lesson = (LibraryLesson)this.lessons.get(position);
                  String attachmentUrl = ApiConfig.s3ContentsUrl + lesson.getId() + "/" + lesson.getHash_code() + "/" + lesson.getImage();
                  Glide.with(this.context).load(attachmentUrl).into(imageView);
                  titleView.setText(lesson.getTitle());
                  return;
            } catch (Exception ignored) {
            }
      }

      @Override
      public RelatedLessonAdapter.RelatedLessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RelatedLessonAdapter.RelatedLessonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_lesson, parent, false), this.context);
      }

      public class RelatedLessonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public Context context;

            public ImageView imageView;

            public TextView titleView;

            /**
             * The stored context is the adapter's, and onClick later casts it to LessonActivity.
             */
            public RelatedLessonViewHolder(View itemView, Context context) {
                  super(itemView);
                  this.imageView = (ImageView)itemView.findViewById(R.id.imgView);
                  this.titleView = (TextView)itemView.findViewById(R.id.titleView);
                  this.context = context;
                  itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                  int clickedPosition = this.getAdapterPosition();
                  // Clicks are ignored while the holder has no adapter position.
                  if (clickedPosition != -1) {
                        LibraryLesson selectedLesson = (LibraryLesson)RelatedLessonAdapter.this.lessons.get(clickedPosition);

                        try {
                              ((LessonActivity)this.context).finish();
                              LibraryLesson relatedLesson = (LibraryLesson)RelatedLessonAdapter.this.lessons.get(clickedPosition);
                              System.out.println(relatedLesson.getTitle());
                              Intent intent = new Intent(this.context, LessonActivity.class);
                              intent.putExtra("lesson", (new Gson()).toJson(relatedLesson));
                              Gson gson = new Gson();
                              // The type token keeps the generic element type when Gson serializes
                              // the related list.
                              Type lessonListType = (new TypeToken<List<LibraryLesson>>() {
                              }).getType();
                              intent.putExtra("lessonList", gson.toJson(RelatedLessonAdapter.this.lessons, lessonListType));
                              // The playImmediately extra is added only when the tapped lesson's
                              // video is neither null nor empty; otherwise the extra is absent.
                              if (selectedLesson.getVideo() != null && !selectedLesson.getVideo().equals("")) {
                                    intent.putExtra("playImmediately", true);
                              }

                              this.context.startActivity(intent);
                              Log.d("dataList", "item clicked");
                        } catch (Exception e) {
                              e.printStackTrace();
                        }
                  }
            }
      }
}
