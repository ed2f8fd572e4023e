/*
 * Shows related lessons as image-and-title rows and, on a tap, replaces the current lesson screen
 * with one for the tapped lesson. The context given to the constructor is cast to LessonActivity
 * in onClick, so it must be that activity. The tapped lesson and the whole list go to the new
 * screen as JSON strings. A "playImmediately" flag is added when the lesson has a non-empty video.
 */
package llc.chinesepod.android.adapter;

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
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;

public class RelatedLessonAdapter extends RecyclerView.Adapter<RelatedLessonAdapter.MyViewHolder> {

    /**
     * Only the reference is stored; positions and the item count come straight from the caller's
     * list.
     */
    private List<JsonObject> dataList;
    private LayoutInflater inflater;
    private Context context;


    public RelatedLessonAdapter(Context context, List<JsonObject> dataList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        System.out.println("dataList:"+dataList.size());
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ImageView mPhotoImageView;
        public TextView mTitleView;
        public Context mContext;

        public MyViewHolder(View view, Context context) {
            super(view);

            mPhotoImageView = (ImageView)view.findViewById(R.id.imgView);
            mTitleView = (TextView)view.findViewById(R.id.titleView);
            mContext = context;

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // A click during a data change yields NO_POSITION and is skipped.
            int position = getAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {

                // Wraps the raw JSON only to read its video; it is built outside the try, so
                // anything it throws escapes the catch below.
                LibraryLesson lesson = new LibraryLesson(dataList.get(position));
                try {
                    // Replace the current lesson screen with the selected one
                    ((LessonActivity)mContext).finish();

                    JsonObject data = dataList.get(position);
                    System.out.println(data.get("title").getAsString());

                    // The tapped lesson travels as its JSON text under "lesson".
                    Intent intent = new Intent(mContext, LessonActivity.class);
                    intent.putExtra("lesson", data.toString());

                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<JsonObject>>() {}.getType();
                    // The full related list goes along as a JSON array string under "lessonList",
                    // in the same form the main lesson list uses.
                    String json = gson.toJson(dataList, listType);
                    intent.putExtra("lessonList", json);

                    // A null or empty video leaves the flag unset: a video of "" gives no extra,
                    // and any other string gives playImmediately true.
                    if(lesson.getVideo()!=null && !lesson.getVideo().equals("")){
                        intent.putExtra("playImmediately", true);
                    }

                    // Starting from the activity just finished still works because finish only
                    // schedules the close, so the new screen takes its place rather than stacking
                    // on top.
                    mContext.startActivity(intent);
                    Log.d("dataList", "item clicked");
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Uses the related-lesson row layout with attachToRoot false, since RecyclerView attaches
        // rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_lesson, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view, context);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int i) {

        ImageView mPhotoImageView = viewHolder.mPhotoImageView;
        TextView mTitleView = viewHolder.mTitleView;

        // Missing "image" or "title" keys are swallowed, and the title step is skipped if the
        // image step throws.
        try {

            JsonObject data = dataList.get(i);
            // Unlike the main lesson list, no placeholder is set while the image loads.
            Glide.with(context)
                    .load(data.get("image").getAsString())
                    .into(mPhotoImageView);
            mTitleView.setText(data.get("title").getAsString());
        }catch (Exception e){
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

}
