/*
 * Shows a list of lesson JSON objects as rows with an image and a title, covers some rows with a
 * lock overlay, and opens the lesson screen when a row is tapped. onBindViewHolder chooses the
 * overlay from the account type and the lesson's "free" field. onClick reads that same overlay
 * visibility to decide between asking for login and launching LessonActivity. The launch passes
 * the tapped lesson and the whole list as JSON strings. Both paths cast the constructor's context
 * to MainActivity, so that context must be that activity.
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

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.activities.MainActivity;

public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.MyViewHolder> {

    /**
     * Only the reference is stored, so getItemCount and every position lookup read the caller's
     * list directly.
     */
    private List<JsonObject> dataList;
    private LayoutInflater inflater;
    private Context context;


    public LessonAdapter(Context context, List<JsonObject> dataList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        System.out.println("dataList:"+dataList.size());
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ImageView mPhotoImageView;
        public TextView mTitleView;
        /**
         * Overlay whose visibility marks a locked row; onBindViewHolder sets it and onClick reads
         * it back.
         */
        public View screen;
        public Context mContext;

        public MyViewHolder(View view, Context context) {
            super(view);

            mPhotoImageView = (ImageView)view.findViewById(R.id.imgView);
            mTitleView = (TextView)view.findViewById(R.id.titleView);
            screen = (View)view.findViewById(R.id.screen);
            mContext = context;

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION while the adapter's data is changing, and the tap is
            // then ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {

                // Locked lessons ask guests to log in first
                if (screen.getVisibility() == View.VISIBLE && !((App)((MainActivity)context).getApplication()).appComponent.isLoggedIn() ) {
                    ((MainActivity)context).showAskLoginLayout();
                }
                else
                {
                    // Any failure here, such as a missing "title" key, is caught and printed, so
                    // the tap does nothing instead of crashing.
                    try {
                        JsonObject data = dataList.get(position);
                        System.out.println(data.get("title").getAsString());

                        Intent intent = new Intent(mContext, LessonActivity.class);
                        intent.putExtra("lesson", data.toString());

                        // The whole list is serialized as a JSON array string, so the lesson
                        // screen gets the neighbouring lessons too; for example, three lessons
                        // become "[{...},{...},{...}]" under "lessonList".
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<JsonObject>>() {}.getType();
                        String json = gson.toJson(dataList, listType);
                        Log.d("lessonList", listType.toString());
                        Log.d("lessonList", json);
                        intent.putExtra("lessonList", json);

                        mContext.startActivity(intent);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself; the
        // holder still gets the adapter's context for later casts and launches.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lesson, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view, context);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int i) {

        ImageView mPhotoImageView = viewHolder.mPhotoImageView;
        TextView mTitleView = viewHolder.mTitleView;
        View screen = viewHolder.screen;

        // Any exception, for instance a missing "image", "title" or "free" key, is swallowed, and
        // the steps after the failing one are skipped.
        try {
            JsonObject data = dataList.get(i);
            // Glide shows the placeholder drawable until the "image" string has loaded.
            Glide.with(context)
                    .load(data.get("image").getAsString())
                    .placeholder(R.drawable.image_placeholder)
                    .into(mPhotoImageView);
            mTitleView.setText(data.get("title").getAsString());
            // Non-free lessons are covered for account types 7 and 0
            if((((App)((MainActivity)context).getApplication()).appComponent.getAccountType() == 7
                || ((App)((MainActivity)context).getApplication()).appComponent.getAccountType() == 0)
                    && data.get("free").getAsInt() == 0) {
                // For account type 7 and a lesson with "free" 0, the overlay shows; with "free" 1,
                // or any other account type, it is hidden.
                screen.setVisibility(View.VISIBLE);
            } else {
                // Both branches set visibility because recycled holders keep the previous row's
                // state.
                screen.setVisibility(View.GONE);
            }
        }catch (Exception e){
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

}
