/*
 * A bottom-sheet dialog for editing playlist filters that live in the shared static
 * AppCache.playlistFilters: a starred checkbox, keyword chips, and a collapsible list of level
 * checkboxes. onCreateDialog inflates and binds the layout, makes sure the shared filter object
 * exists, builds one row per level, and then restoreFilterState copies the cached values into the
 * widgets. Every user action writes straight to the cache, and the filter button hands that cache
 * to the PlaylistsScreenFragment given through setScreenFragment. The clear button swaps in a
 * fresh filter object and rebuilds the widgets from it.
 */
package llc.chinesepod.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.adapter.HorizontalChipAdapter;
import llc.chinesepod.android.models.PlaylistFilterItems;
import llc.chinesepod.android.models.chinesepod.Level;
import llc.chinesepod.android.models.chinesepod.LevelItem;
import llc.chinesepod.android.utils.AnimationHelper;
import llc.chinesepod.android.utils.AppCache;
import llc.chinesepod.android.utils.AppUtils;

public class PlaylistFilterBottomSheetFragment extends BottomSheetDialogFragment {

    @BindView(R.id.contentView)
    CoordinatorLayout contentView;

    @BindView(R.id.keywords_layout)
    LinearLayout keywords_layout;

    @BindView(R.id.et_search)
    EditText et_search;

    @BindView(R.id.keyTopic_recyclerView)
    RecyclerView keyTopic_recyclerView;
    @BindView(R.id.popularTopic_recyclerView)
    RecyclerView popularTopic_recyclerView;

    @BindView(R.id.ckb_star)
    CheckBox ckb_star;

    @BindView(R.id.filter_layout)
    LinearLayout filter_layout;

    @BindView(R.id.checkbox_layout)
    LinearLayout checkbox_layout;

    @BindView(R.id.levels_title_layout)
    LinearLayout levels_title_layout;
    @BindView(R.id.levels_title_text)
    TextView levels_title_text;
    @BindView(R.id.levels_arrow)
    AppCompatImageView levels_arrow;

    @BindView(R.id.main_buttons_layout)
    LinearLayout main_buttons_layout;

    @BindView(R.id.btn_clear)
    Button btn_clear;

    @BindView(R.id.btn_filter)
    Button btn_filter;

    /**
     * Set in onAttach, which runs before onCreateDialog; addLevelItem casts it to Activity to get
     * an inflater, and the arrow animations use it too.
     */
    private Context context;

    private BottomSheetBehavior behavior;
    /**
     * Stays null until setScreenFragment is called; while it is null, the filter button neither
     * fetches nor dismisses.
     */
    private PlaylistsScreenFragment screenFragment;

    /**
     * Both adapters are created again on every setupRecyclers call, including the one after the
     * clear button.
     */
    HorizontalChipAdapter keyTopicAdapter;
    HorizontalChipAdapter popularTopicAdapter;

    /**
     * Preset topics shown as popular chips. A keyword equal to one of these moves between the
     * popular row and the selected row as it is added or removed.
     */
    List<String> topicNames = Arrays.asList("HSK", "Daily", "Culture", "Grammar", "Vocab", "Qing Wen");

    /**
     * True while every level row is shown; when false, only checked and enabled rows stay visible.
     */
    boolean levelsExpanded = false;
    /**
     * One entry per level row, in the order they were created; used to find a row by its Level.
     */
    private ArrayList<LevelItem> levelItems = new ArrayList<>();

    /**
     * When the sheet reports STATE_HIDDEN, the fragment dismisses itself; slide offsets are
     * ignored.
     */
    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View view, float slideOffset) {
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                Log.d("LessonFilter", "STATE_HIDDEN");
                dismiss();
            }
        }
    };

    /**
     * Tapping a chip in the selected-keywords row removes that keyword; tapping a popular chip
     * adds it.
     */
    HorizontalChipAdapter.OnChipClickListener keyTopicListener = new HorizontalChipAdapter.OnChipClickListener() {
        @Override
        public void onChipClick(final String string) {
            removeKeyword(string);
        }
    };
    HorizontalChipAdapter.OnChipClickListener popularTopicListener = new HorizontalChipAdapter.OnChipClickListener() {
        @Override
        public void onChipClick(final String string) {
            addKeyword(string);
        }
    };

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Binding has to happen before restoreFilterState and addLevelItems, which use the bound
        // views.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.bottomsheet_playlist_filter, null);

        ButterKnife.bind(this, contentView);

        dialog.setContentView(contentView);
        // The content view's parent exists only after setContentView has placed it in the sheet's
        // container, so this lookup must follow that call.
        behavior = BottomSheetBehavior.from((View) contentView.getParent());
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        //make sure filters are available to add searchTerms
        if (AppCache.playlistFilters == null) {
            AppCache.playlistFilters = new PlaylistFilterItems();
        }

        // Every action adds the typed text as a keyword, and only DONE is consumed; empty text is
        // ignored by addKeyword.
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addKeyword(et_search.getText().toString());
                    et_search.setText("");
                    AppUtils.hideKeyboardFrom(v);
                    return true;
                } else {
                    addKeyword(et_search.getText().toString());
                    et_search.setText("");
                    AppUtils.hideKeyboardFrom(v);
                    return false;
                }
            }
        });

        // Rows must exist before restoreFilterState can check the cached levels.
        addLevelItems();

        restoreFilterState();

        return dialog;
    }

    private void restoreFilterState() {
        // setChecked fires the OnCheckedChanged handler only when the state changes, and then it
        // writes the same value back to the cache.
        ckb_star.setChecked(AppCache.playlistFilters.isStared());

        //recyclers
        setupRecyclers();
        //levels
        for (Level level : AppCache.playlistFilters.getLevelList()) {
            // A row matching a cached level is checked and shown. setChecked does not trigger the
            // row's click listeners, so restoring does not add the level to the cache a second
            // time.
            for (LevelItem item : levelItems) {
                if (level == item.getLevel()) {
                    item.getCheckbox().setChecked(true);
                    item.getView().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Every Level except ALL gets a row. Each row is inserted directly below the title, so the
     * list is reversed first. For example, values A, B, C are added as C, then B, then A, which
     * ends with A, B, C below the title.
     */
    private void addLevelItems() {
        ArrayList<Level> levels = new ArrayList<>();
        for (Level level : Level.values()) {
            if (level != Level.ALL) {
                levels.add(level);
            }
        }
        Collections.reverse(levels);
        for (Level level : levels) {
            addLevelItem(level);
        }
    }

    private void setupRecyclers() {
        LinearLayoutManager keyTopicLayoutManager = new LinearLayoutManager(getContext(), LinearLayout.HORIZONTAL, false);
        LinearLayoutManager popularTopicLayoutManager = new LinearLayoutManager(getContext(), LinearLayout.HORIZONTAL, false);

        // The selected row starts empty, and the popular row starts with topicNames.
        keyTopicAdapter = new HorizontalChipAdapter(getContext(), true, keyTopicListener);
        popularTopicAdapter = new HorizontalChipAdapter(getContext(), topicNames, false, popularTopicListener);

        keyTopic_recyclerView.setLayoutManager(keyTopicLayoutManager);
        keyTopic_recyclerView.setAdapter(keyTopicAdapter);

        popularTopic_recyclerView.setLayoutManager(popularTopicLayoutManager);
        popularTopic_recyclerView.setAdapter(popularTopicAdapter);

        // When keywords are cached, each one becomes a selected chip, and any that matches a
        // preset topic is taken out of the popular row so it is not shown twice.
        if (AppCache.playlistFilters.getSearchKeywords() != null) {
            keyTopicAdapter.clearChips();
            for (String key : AppCache.playlistFilters.getSearchKeywords()) {
                keyTopicAdapter.addChip(key, true);
                if (topicNames.contains(key)) {
                    popularTopicAdapter.removeChip(key);
                }
            }
        }
    }

    private void addLevelItem(Level level) {
        // Needs context from onAttach; a fragment that is not attached to an Activity fails here.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.checkable_item, null, false);
        TextView labelTextView = view.findViewById(R.id.checkableItemTitle);
        labelTextView.setText(getString(level.getTitleRes()).toUpperCase());

        AppCompatCheckBox checkBox = view.findViewById(R.id.checkableItemCheckbox);

        // The row and its checkbox share one listener; onLevelItemClick tells them apart by the id
        // of the clicked view.
        View.OnClickListener listener = view1 -> onLevelItemClick(level, checkBox, view1);

        view.setOnClickListener(listener);
        checkBox.setOnClickListener(listener);

        levelItems.add(new LevelItem(level, view, labelTextView, checkBox));
        // Inserting at the index right after the title row places the newest row first under the
        // title.
        int position = filter_layout.indexOfChild(levels_title_layout) + 1;
        filter_layout.addView(view, position);
    }

    /**
     * A click on a view whose id is neither of these two ids is ignored.
     */
    private void onLevelItemClick(Level level, AppCompatCheckBox checkBox, View view) {
        switch (view.getId()) {
            case R.id.checkableItemCheckbox:
                onLevelCheckboxChanged(level, checkBox.isChecked());
                break;
            case R.id.checkableItemLayout:
                onLevelLayoutClicked(level, checkBox.isChecked());
                break;
        }
    }

    /**
     * By the time a click on the checkbox arrives, the checkbox has already toggled itself, so
     * isChecked is the new state.
     */
    private void onLevelCheckboxChanged(Level level, boolean isChecked) {
        applyLevelState(level, isChecked, levelsExpanded);

        if (isChecked) {
            addLevelToFilter(level);
        } else {
            removeLevelFromFilter(level);
        }
    }

    /**
     * A click on the row does not toggle the checkbox, so isChecked is the old state; the new
     * state is its inverse, which is both applied and written to the cache.
     */
    private void onLevelLayoutClicked(Level level, boolean isChecked) {
        applyLevelState(level, !isChecked, levelsExpanded);

        if (!isChecked) {
            addLevelToFilter(level);
        } else {
            removeLevelFromFilter(level);
        }
    }

    /**
     * Only the row for level changes. Its visibility is left alone while the list is expanded;
     * when the list is collapsed, the row is hidden once it is unchecked or disabled.
     */
    private void applyLevelState(Level level, boolean isChecked, boolean isExpanded) {
        for (LevelItem item : levelItems) {
            if (item.getLevel() == level) {
                item.getCheckbox().setChecked(isChecked);
                if (item.getView().getVisibility() == View.VISIBLE && item.getCheckbox().isChecked() && item.getCheckbox().isEnabled()) {
                    item.getView().setVisibility(View.VISIBLE);
                } else if (!isExpanded) {
                    if (!item.getCheckbox().isChecked() || !item.getCheckbox().isEnabled()) {
                        item.getView().setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Only the shared cache changes here; playlists are fetched again only when the filter button
     * is pressed.
     */
    private void addLevelToFilter(Level level) {
        Log.d("LessonFilter", "level to be added to level filter list" + "   :   " + level.name());
        AppCache.playlistFilters.getLevelList().add(level);
    }

    private void removeLevelFromFilter(Level level) {
        Log.d("LessonFilter", "level to be removed to level filter list" + "   :   " + level.name());
        AppCache.playlistFilters.getLevelList().remove(level);
    }

    /**
     * Null or empty text is ignored. Otherwise the keyword set is created on first use, the chip
     * leaves the popular row if it is there, and the text is added to the selected row and to the
     * set, which keeps one copy of each keyword.
     */
    private void addKeyword(String string) {
        if (string != null && !string.equals("")) {
            if (AppCache.playlistFilters.getSearchKeywords() == null) {
                AppCache.playlistFilters.setSearchKeywords(new HashSet<>());
            }
            popularTopicAdapter.removeChip(string);
            keyTopicAdapter.addChip(string, false);
            AppCache.playlistFilters.getSearchKeywords().add(string);
        }
    }

    /**
     * Null or empty text is ignored, and only preset topics go back to the popular row; typed
     * keywords simply disappear.
     */
    private void removeKeyword(String string) {
        if (string != null && !string.equals("")) {
            if (AppCache.playlistFilters.getSearchKeywords() == null) {
                AppCache.playlistFilters.setSearchKeywords(new HashSet<>());
            }

            keyTopicAdapter.removeChip(string);
            if(topicNames.contains(string)){
                popularTopicAdapter.addChip(string, true);
            }

            AppCache.playlistFilters.getSearchKeywords().remove(string);
        }
    }

    @OnClick({R.id.btn_clear, R.id.btn_filter, R.id.levels_title_layout})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_clear:
                // The old filter object is replaced rather than emptied. clearFilters resets the
                // rows, and restoreFilterState then rebuilds the chips and the star state from the
                // empty object.
                AppCache.playlistFilters = new PlaylistFilterItems();
                clearFilters();
                restoreFilterState();
                break;
            case R.id.btn_filter:
                Log.d("getPlaylist", "btn_filter clicked");
                // Filters are applied and the sheet is dismissed only when a screen fragment was
                // supplied.
                if (screenFragment != null) {
                    screenFragment.fetchPlaylists(AppCache.playlistFilters, 1);
                    dismiss();
                }
                break;
            case R.id.levels_title_layout:
                // The flag is read before it is flipped, so false leads to expanding and then
                // becomes true.
                if (!levelsExpanded) {
                    expandLevels();
                } else {
                    collapseLevels();
                }
                //invert the flag
                levelsExpanded = !levelsExpanded;
                break;
        }
    }

    /**
     * Turns the arrow one way and shows every level row, whatever its state.
     */
    private void expandLevels() {
        AnimationHelper.startAnimation(context, levels_arrow, R.anim.clockwise_fourtyfive, null);
        for (LevelItem item : levelItems) {
            item.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unchecks and hides every row and resets the flag. collapseLevels then only runs the arrow
     * animation, since all rows are already hidden.
     */
    private void clearFilters() {
        for (LevelItem item : levelItems) {
            item.getCheckbox().setChecked(false);
            item.getView().setVisibility(View.GONE);
        }
        levelsExpanded = false;
        collapseLevels();
    }

    /**
     * Turns the arrow back and hides every row that is not both checked and enabled.
     */
    private void collapseLevels() {
        AnimationHelper.startAnimation(context, levels_arrow, R.anim.counterclockwise_fourtyfive, null);
        for (LevelItem item : levelItems) {
            if (item.getCheckbox().isChecked() && item.getCheckbox().isEnabled()) {
                continue;
            }
            item.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void setScreenFragment(PlaylistsScreenFragment screenFragment) {
        this.screenFragment = screenFragment;

    }

    /**
     * Only the star checkbox is handled; its state goes straight into the shared filter object.
     */
    @OnCheckedChanged({R.id.ckb_star})
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.ckb_star:
                AppCache.playlistFilters.setStared(isChecked);
                break;

        }
    }
}
