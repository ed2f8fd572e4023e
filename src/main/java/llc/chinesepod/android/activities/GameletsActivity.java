/*
 * Shows a grid of gamelet tiles for the user's current level and opens the one tapped. onResume
 * either defers to the level picker or reloads when the level has changed. loadGamelets records
 * the level it asked for, clears the grid and fetches asynchronously, and onItemsLoaded drops any
 * reply whose level no longer matches. The inner Adapter reads the shared items list directly, so
 * each change to that list is followed by notifyDataSetChanged.
 */
package llc.chinesepod.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.utils.Content;
import llc.chinesepod.android.utils.Content.Item;
import llc.chinesepod.android.utils.ContentLoader;
import llc.chinesepod.android.utils.PromptScheduler;
import llc.chinesepod.android.utils.LevelPickerDialog;
import llc.chinesepod.android.utils.GuestOverlay;

public class GameletsActivity extends BaseActivity {

    /**
     * Shared by the activity and Adapter, and filled only from replies that onItemsLoaded accepts.
     */
    private final List<Item> items = new ArrayList<>();
    private View progressBar;
    private TextView errorView;
    private Adapter adapter;
    /**
     * Level of the most recent request. It starts at -1, which getCurrentId can never return, so
     * the first onResume always loads.
     */
    private int requestedId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamelets);

        progressBar = findViewById(R.id.pb_gamelets);
        errorView = findViewById(R.id.tv_gamelets_error);

        findViewById(R.id.btn_gamelets_back).setOnClickListener(this::onBackClick);
        errorView.setOnClickListener(this::onErrorClick);

        // Only on a fresh start, so a configuration change that recreates the activity does not
        // show the prompt again.
        if (savedInstanceState == null) {

            PromptScheduler.maybeShowPrompt(this, GuestOverlay.OverlayArea.REPEAT);
        }

        RecyclerView rv = findViewById(R.id.rv_gamelets);

        // Column count by width: 4 at 900dp or more, 3 from 600dp, otherwise 2. For example, a
        // 720dp-wide screen gets 3 columns.
        rv.setLayoutManager(new GridLayoutManager(this, getResources().getConfiguration().screenWidthDp >= 900 ? 4 :
                getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2));

        rv.setAdapter(adapter = new Adapter());
    }

    @Override
    protected void onResume() {

        super.onResume();

        // When show returns true, this method loads nothing; loading is left to the onRetry
        // callback passed in.
        if (LevelPickerDialog.show(this, app.appComponent, this::onRetry)) {

            return;
        }

        var currentId = getCurrentId();

        // Reloading only when the level has changed means returning from a gamelet does not
        // refetch the same list.
        if (currentId != requestedId) loadGamelets();
    }

    private void onBackClick(View v) {

        finish();
    }

    private void onErrorClick(View view) {

        loadGamelets();
    }

    private int getCurrentId() {

        // Clamps a negative level index to 0.
        return Math.max(0, app.appComponent.getLevelIndex());
    }

    private void loadGamelets() {

        var id = getCurrentId();

        // requestedId is set before the fetch so that onItemsLoaded can tell this reply apart from
        // older ones still in flight.
        requestedId = id;
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        items.clear();
        adapter.notifyDataSetChanged();

        // The lambda captures id; its items parameter shadows the field of the same name.
        Content.fetchLessonsAsync("gamelet", ContentLoader.getLevelName(id), items -> onItemsLoaded(id, items));
    }

    private void onItemsLoaded(int id, List<Item> items) {

        // The reply can arrive after the activity is gone, when its views must not be touched.
        // Example of the check below: if the level changes from 1 to 2 while the level-1 fetch
        // runs, requestedId is 2, so the level-1 reply returns early and only the level-2 reply
        // fills the grid.
        if (isFinishing() || isDestroyed()) return;

        // Ignore outdated requests

        if (id != requestedId) return;

        progressBar.setVisibility(View.GONE);

        if (items != null && !items.isEmpty()) {

            this.items.addAll(items);
            adapter.notifyDataSetChanged();

        } else {

            // A null list shows the retry text and an empty list shows the no-gamelets text;
            // tapping this view calls loadGamelets again.
            errorView.setText(items == null ? R.string.listen_retry : R.string.gamelet_empty);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The id argument is ignored; loadGamelets reads the current level itself.
     */
    private void onRetry(int id) {

        loadGamelets();
    }

    private void onItemSelected(Item item) {

        PromptScheduler.runGated(this, () -> openGamelet(item));
    }

    private void openGamelet(Item item) {

        startActivity(GameletActivity.createIntent(this, item.id, item.title, item.script));
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.Holder> {

        private void onItemClick(Holder holder, View view) {

            // NO_POSITION is returned while the holder is being removed or its data awaits a
            // relayout; items.get would then fail or pick the wrong item.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            onItemSelected(items.get(position));
        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {

            Item item = items.get(position);

            holder.titleView.setText(item.title);

            Glide.with(GameletsActivity.this)
                .load(item.image)
                .centerCrop()
                .placeholder(R.drawable.image_placeholder)
                .into(holder.imageView);

            // The listener sits on the tile child rather than itemView and is replaced on every
            // bind. It reads the position at click time, because the bound position may be stale
            // after later changes.
            holder.itemView.findViewById(R.id.guest_listen_tile).setOnClickListener(v ->

                onItemClick(holder, v));
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guest_listen, parent, false);
            return new Holder(view);
        }

        class Holder extends RecyclerView.ViewHolder {

            final ImageView imageView;
            final TextView titleView;

            Holder(View view) {

                super(view);

                imageView = view.findViewById(R.id.iv_guest_listen);
                titleView = view.findViewById(R.id.tv_guest_listen_item);
            }
        }
    }
}
