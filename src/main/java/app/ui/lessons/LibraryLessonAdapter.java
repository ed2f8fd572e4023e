/*
 * RecyclerView adapter that shows lessons as image-and-title rows and opens a lesson screen on
 * tap. Binding resolves each image URL, loads it with a placeholder, and for account types 7 and 0
 * shows a screen overlay on lessons not marked free. A tap either launches LessonActivity with the
 * chosen lesson and the whole list as JSON, or, for a screened row when the user is not logged in,
 * asks MainActivity for storage permission. Both binding and clicks cast the context to
 * MainActivity.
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
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.activities.MainActivity;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.utils.ApiConfig;

public class LibraryLessonAdapter extends RecyclerView.Adapter<LibraryLessonAdapter.LessonViewHolder> {

      private Context context;

      private LayoutInflater inflater;

      private List<LibraryLesson> lessons;

      public LibraryLessonAdapter(Context context, List<LibraryLesson> lessons) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.lessons = lessons;
            // A null list fails here, and getItemCount also assumes a non-null list.
            System.out.println("dataList:" + lessons.size());
      }

      /**
       * Returns the image value unchanged when it already contains the local app-data path
       * fragment or "http"; otherwise it builds ApiConfig.s3ContentsUrl + id + "/" + hash code +
       * "/" + image. A null lesson or null image gives null. Example: id 42, hash abc and image
       * cover.jpg give s3ContentsUrl + "42/abc/cover.jpg".
       */
      public static String buildImageUrl(LibraryLesson lesson) {
            return lesson != null && lesson.getImage() != null
               ? (
                  lesson.getImage().contains("data/user/0/llc.chinesepod")
                     ? lesson.getImage()
                     : (lesson.getImage().contains("http")
                        ? lesson.getImage()
                        : ApiConfig.s3ContentsUrl + lesson.getId() + "/" + lesson.getHash_code() + "/" + lesson.getImage())
               )
               : null;
      }

      private String resolveImageUrl(LibraryLesson lesson) {
            return buildImageUrl(lesson);
      }

      @Override
      public int getItemCount() {
            return this.lessons.size();
      }

      @Override
      public void onBindViewHolder(LibraryLessonAdapter.LessonViewHolder holder, int position) {
            ImageView imageView = holder.imageView;
            TextView titleView = holder.titleView;

            // Any exception here is swallowed, so the row keeps whatever values were set before
            // the failure.
            try {
                  LibraryLesson lesson = (LibraryLesson)this.lessons.get(position);
                  String attachmentUrl = this.resolveImageUrl(lesson);
                  Log.d("attachmentUrl", "onBindViewHolder: " + attachmentUrl);
                  ((RequestBuilder)Glide.with(this.context)
                     .load(attachmentUrl)
                     .placeholder(R.drawable.image_placeholder))
                     .into(imageView);
                  titleView.setText(lesson.getTitle());
                  // The account type is read through the application's appComponent; any type
                  // other than 7 or 0 always hides the overlay, and because rows are recycled both
                  // branches must set the visibility explicitly.
                  if (((App)((MainActivity)this.context).getApplication()).appComponent.getAccountType() == 7 || ((App)((MainActivity)this.context).getApplication()).appComponent.getAccountType() == 0) {
                        // A lesson that is not free is screened (locked) for these accounts.
                        holder.screenView.setVisibility(lesson.getFree() == 1 ? View.GONE : View.VISIBLE);
                  } else {
                        holder.screenView.setVisibility(View.GONE);
                  }
            } catch (Exception ignored) {
            }
      }

      @Override
      public LibraryLessonAdapter.LessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder receives the adapter's context rather than the parent's, so its click
            // handler starts activities from that context.
            return new LibraryLessonAdapter.LessonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lesson, parent, false), this.context);
      }

      /**
       * Inner, non-static class so that clicks can reach the adapter's lessons and context.
       */
      public class LessonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public Context context;

            public ImageView imageView;

            public View screenView;

            public TextView titleView;

            public LessonViewHolder(View itemView, Context context) {
                  super(itemView);
                  this.imageView = (ImageView)itemView.findViewById(R.id.imgView);
                  this.titleView = (TextView)itemView.findViewById(R.id.titleView);
                  this.screenView = itemView.findViewById(R.id.screen);
                  this.context = context;
                  itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                  // Clicks are ignored while the holder has no adapter position.
                  int clickedPosition = this.getAdapterPosition();
                  if (clickedPosition != -1) {
                        // The lesson opens when the overlay's visibility is anything but 0 or the
                        // user is logged in; otherwise control falls through to
                        // requestStoragePermission.
                        if (this.screenView.getVisibility() != 0 || ((App)((MainActivity)LibraryLessonAdapter.this.context).getApplication()).appComponent.isLoggedIn()) {
                              try {
                                    LibraryLesson selectedLesson = (LibraryLesson)LibraryLessonAdapter.this.lessons.get(clickedPosition);
                                    Gson gson = new Gson();
                                    Intent intent = new Intent(this.context, LessonActivity.class);
                                    intent.putExtra("lesson", gson.toJson(selectedLesson));
                                    // An explicit List<LibraryLesson> type token lets Gson
                                    // serialize the list with its generic element type; the lesson
                                    // and the full list travel as the "lesson" and "lessonList"
                                    // extras.
                                    Type lessonListType = (new TypeToken<List<LibraryLesson>>() {
                                    }).getType();
                                    String lessonListJson = gson.toJson(LibraryLessonAdapter.this.lessons, lessonListType);
                                    Log.d("lessonList", lessonListType.toString());
                                    Log.d("lessonList", lessonListJson);
                                    intent.putExtra("lessonList", lessonListJson);
                                    this.context.startActivity(intent);
                              } catch (Exception e) {
                                    e.printStackTrace();
                              }

                              return;
                        }

                        ((MainActivity)LibraryLessonAdapter.this.context).requestStoragePermission();
                  }
            }
      }
}
