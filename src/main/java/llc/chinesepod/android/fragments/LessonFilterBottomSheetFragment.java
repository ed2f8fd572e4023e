/*
 * A bottom sheet dialog lets the user edit the lesson filters held in the shared
 * AppCache.lessonFilters object: the studied, unstudied, free, bookmark and video toggles, levels,
 * shows and search keywords. onCreateDialog inflates and binds the layout, makes sure the shared
 * filters exist, builds one checkable row per level and show, then restores checkboxes and topic
 * chips from the shared filters. Each click writes straight into the shared object, so edits
 * remain even if the sheet is closed without applying. The filter button hands the filters to the
 * lessons fragment. The level and show sections collapse to their checked rows and expand to show
 * every row.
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
import android.widget.ImageView;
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
import java.util.LinkedHashSet;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.adapter.HorizontalChipAdapter;
import llc.chinesepod.android.models.LessonFilterItems;
import llc.chinesepod.android.models.chinesepod.FilterKt;
import llc.chinesepod.android.models.chinesepod.Level;
import llc.chinesepod.android.models.chinesepod.LevelItem;
import llc.chinesepod.android.models.chinesepod.ShowItem;
import llc.chinesepod.android.utils.AnimationHelper;
import llc.chinesepod.android.utils.AppCache;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.AppUtils;

/**
 * Fields annotated with BindView stay null until ButterKnife.bind runs in onCreateDialog, so every
 * method that touches them needs the dialog to have been created first.
 */
public class LessonFilterBottomSheetFragment extends BottomSheetDialogFragment {
    @BindView(R.id.option_buttons_layout)
    LinearLayout option_buttons_layout;
    @BindView(R.id.btn_filter1)
    Button btn_filter1;
    @BindView(R.id.btn_clear1)
    Button btn_clear1;
    @BindView(R.id.ckb_studied)
    CheckBox ckb_studied;
    @BindView(R.id.ckb_unstudied)
    CheckBox ckb_unstudied;
    @BindView(R.id.ckb_free)
    CheckBox ckb_free;
    @BindView(R.id.ckb_bookmark)
    CheckBox ckb_bookmark;
    @BindView(R.id.ckb_video)
    CheckBox ckb_video;
    @BindView(R.id.img_close)
    ImageView imgClose;
    @BindView(R.id.et_search)
    EditText et_search;
    @BindView(R.id.keyTopic_recyclerView)
    RecyclerView keyTopic_recyclerView;
    @BindView(R.id.popularTopic_recyclerView)
    RecyclerView popularTopic_recyclerView;
    /**
     * Set only through setLessonsFragment; while it is null, the filter button neither loads
     * lessons nor dismisses the sheet.
     */
    LessonsScreenFragment lessonsFragment;
    /**
     * Captured in onAttach and cast to Activity in addLevelItem and addShowItem to inflate rows,
     * so the host must be an Activity.
     */
    private Context context;
    /**
     * Taken from the sheet's parent view in onCreateDialog, where it is made hideable and opened
     * fully expanded.
     */
    BottomSheetBehavior behavior;
    @BindView(R.id.contentView)
    CoordinatorLayout contentView;
    HorizontalChipAdapter keyTopicAdapter;
    HorizontalChipAdapter popularTopicAdapter;
    /**
     * Fixed suggestion chips: a keyword in this list moves between the popular row and the
     * chosen-keyword row, while any other keyword appears only among the chosen ones.
     */
    List<String> popularTopics = Arrays.asList("food", "shopping", "culture", "relationships", "family", "work",
            "grammar", "time", "introductions", "travel", "comparing", "business", "health", "complaining", "money");

    @BindView(R.id.levels_title_layout)
    LinearLayout levels_title_layout;
    @BindView(R.id.levels_title_text)
    TextView levels_title_text;
    @BindView(R.id.levels_arrow)
    AppCompatImageView levels_arrow;
    /**
     * True while every level row is shown. onClick flips it after expanding or collapsing,
     * clearAll resets it, and updateLevelItems reads it so that unchecking a row does not hide it
     * while the section is open.
     */
    boolean levelsExpanded = false;

    @BindView(R.id.filter_layout)
    LinearLayout filter_layout;
    private ArrayList<LevelItem> levelItems = new ArrayList<>();

    @BindView(R.id.shows_title_layout)
    LinearLayout shows_title_layout;
    @BindView(R.id.shows_title_text)
    TextView shows_title_text;
    @BindView(R.id.shows_arrow)
    AppCompatImageView shows_arrow;
    boolean showsExpanded = false;
    @BindView(R.id.keywords_layout)
    LinearLayout keywords_layout;

    private ArrayList<ShowItem> showItems = new ArrayList<>();

    /**
     * Each show row is inserted directly below the shows title, so the last id here ends up on
     * top: 10 is shown first and 25 last.
     */
    private int[] showIds = {25, 12, 17, 14, 7, 18, 8, 20, 26, 24, 113, 10};

    /**
     * Dismisses the fragment once the sheet is swiped to the hidden state; a NullPointerException
     * during dismissal is logged instead of thrown.
     */
    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    Log.d("LessonFilter", "STATE_HIDDEN");
                    dismiss();
                }
            } catch (NullPointerException e) {
                LoggerKt.printLog(e, Log.ERROR, "", "");
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Tapping a chip among the chosen keywords removes that keyword, while tapping a popular chip
     * (next listener) adds it.
     */
    HorizontalChipAdapter.OnChipClickListener keyTopicListener = new HorizontalChipAdapter.OnChipClickListener() {
        @Override
        public void onChipClick(String topic) {
            removeKeyword(topic);
        }
    };

    HorizontalChipAdapter.OnChipClickListener popularTopicListener = new HorizontalChipAdapter.OnChipClickListener() {
        @Override
        public void onChipClick(String topic) {
            addKeyword(topic);
        }
    };

    public void setLessonsFragment(LessonsScreenFragment lessonsFragment) {
        this.lessonsFragment = lessonsFragment;
    }

    /**
     * Studied and unstudied exclude each other: checking one unchecks the other, which re-enters
     * this method and writes false for the other flag. The remaining three map one to one onto the
     * shared filters.
     */
    @OnCheckedChanged({R.id.ckb_studied, R.id.ckb_unstudied, R.id.ckb_bookmark, R.id.ckb_free, R.id.ckb_video})
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.ckb_studied:
                AppCache.lessonFilters.setStudied(isChecked);
                if (isChecked) {
                    ckb_unstudied.setChecked(false);
                }
                break;

            case R.id.ckb_unstudied:
                AppCache.lessonFilters.setUnStudied(isChecked);
                if (isChecked) {
                    ckb_studied.setChecked(false);
                }
                break;

            case R.id.ckb_bookmark:
                AppCache.lessonFilters.setBookmarked(isChecked);
                break;

            case R.id.ckb_free:
                AppCache.lessonFilters.setFree(isChecked);
                break;

            case R.id.ckb_video:
                AppCache.lessonFilters.setVideo(isChecked);
                break;
            default:
                break;

        }
    }

    @OnClick({R.id.btn_filter1, R.id.btn_clear1, R.id.levels_title_layout, R.id.shows_title_layout})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_filter1: {
                if (lessonsFragment != null) {
                    // Passes the shared filters and 1 to the lessons fragment, then closes the
                    // sheet.
                    lessonsFragment.loadLessons(AppCache.lessonFilters, 1);
                    dismiss();
                }

                break;
            }

            case R.id.btn_clear1: {
                // The shared object is replaced before restoreFilterState runs, so it reads
                // default values back into the checkboxes and rebuilds the topic rows with no
                // keywords.
                AppCache.lessonFilters = new LessonFilterItems();
                clearAll();
                restoreFilterState();
                break;
            }

            case R.id.levels_title_layout: {
                if (!levelsExpanded) {
                    expandLevels();
                } else {
                    collapseLevels();
                }

                // Flipped after the call, so the branch above sees the state from before this
                // click.
                levelsExpanded = !levelsExpanded;

                break;
            }

            case R.id.shows_title_layout: {
                if (!showsExpanded) {
                    expandShows();
                } else {
                    collapseShows();
                }

                showsExpanded = !showsExpanded;

                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // inflate the view and bind it
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Inflated with no parent; after setContentView its parent is the sheet container that
        // BottomSheetBehavior.from needs, so that lookup must follow setContentView.
        View view = View.inflate(getContext(), R.layout.bottomsheet_lesson_filter, null);
        ButterKnife.bind(this, view);

        // set the content to the custom view
        dialog.setContentView(view);

        View parent = (View) view.getParent();
        behavior = BottomSheetBehavior.from(parent);

        behavior.setHideable(true);

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Must come before buildFilterItems and restoreFilterState, which read the shared filters
        // without null checks.
        if (AppCache.lessonFilters == null) {
            AppCache.lessonFilters = new LessonFilterItems();
        }

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every action adds the typed text as a keyword and clears the field; only the
                // done action is consumed.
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

        // Rows must exist before restoreFilterState, because it finds checkboxes by searching
        // levelItems and showItems.
        buildFilterItems();
        restoreFilterState();

        return dialog;
    }

    /**
     * Rotates the arrow back and hides every show row that is not both checked and enabled, so
     * chosen shows stay listed while the section is collapsed.
     */
    private void collapseShows() {
        AnimationHelper.startAnimation(context, shows_arrow, R.anim.counterclockwise_fourtyfive, null);

        for (ShowItem showItem : showItems) {
            if (!showItem.getCheckBox().isChecked() || !showItem.getCheckBox().isEnabled()) {
                showItem.getView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Setting the checkboxes fires onCheckedChanged, which writes the same values back. If both
     * studied and unstudied are stored as true, checking studied unchecks unstudied and stores
     * false, so the next line reads false and studied wins.
     */
    private void restoreFilterState() {
        ckb_bookmark.setChecked(AppCache.lessonFilters.isBookmarked());
        ckb_studied.setChecked(AppCache.lessonFilters.isStudied());
        ckb_unstudied.setChecked(AppCache.lessonFilters.isUnStudied());
        ckb_free.setChecked(AppCache.lessonFilters.isFree());
        ckb_video.setChecked(AppCache.lessonFilters.isVideo());

        setupTopicLists();

        // Only levels in the list are checked and revealed. setChecked does not fire the rows'
        // click listeners, so the level and show lists are not changed here.
        for (Level level : AppCache.lessonFilters.getLevelList()) {
            for (LevelItem levelItem : levelItems) {
                if (level == levelItem.getLevel()) {
                    levelItem.getCheckbox().setChecked(true);
                    levelItem.getView().setVisibility(View.VISIBLE);
                }
            }
        }

        for (int show : AppCache.lessonFilters.getShowList()) {
            for (ShowItem showItem : showItems) {
                if (show == showItem.getShow()) {
                    showItem.getCheckBox().setChecked(true);
                    showItem.getView().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * New adapters are built on every call, so running it after a clear drops the old chips.
     * Keywords already chosen are taken out of the popular row.
     */
    private void setupTopicLists() {
        LinearLayoutManager keyTopicLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        LinearLayoutManager popularTopicLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        keyTopicAdapter = new HorizontalChipAdapter(getContext(), true, keyTopicListener);
        popularTopicAdapter = new HorizontalChipAdapter(getContext(), popularTopics, false, popularTopicListener);

        keyTopic_recyclerView.setLayoutManager(keyTopicLayoutManager);
        keyTopic_recyclerView.setAdapter(keyTopicAdapter);

        popularTopic_recyclerView.setLayoutManager(popularTopicLayoutManager);
        popularTopic_recyclerView.setAdapter(popularTopicAdapter);

        if (AppCache.lessonFilters.getSearchKeywords() != null) {
            keyTopicAdapter.clearChips();
            for (String topic : AppCache.lessonFilters.getSearchKeywords()) {
                keyTopicAdapter.addChip(topic, true);

                if (popularTopics.contains(topic))
                    popularTopicAdapter.removeChip(topic);
            }
        }
    }

    private void clearAll() {
        for (LevelItem levelItem : levelItems) {
            levelItem.getCheckbox().setChecked(false);
            levelItem.getView().setVisibility(View.GONE);
        }

        levelsExpanded = false;
        collapseLevels();

        for (ShowItem showItem : showItems) {
            showItem.getCheckBox().setChecked(false);
            showItem.getView().setVisibility(View.GONE);
        }

        showsExpanded = false;
        collapseShows();
    }

    /**
     * Adds a row for every Level value except ALL, then one row per id in showIds.
     */
    private void buildFilterItems() {
        // ADD LEVELS
        ArrayList<Level> levels = new ArrayList<>();

        for (Level level : Level.values()) {
            if (level != Level.ALL)
                levels.add(level);
        }

        // each item is inserted right below the title, so the order is reversed first
        Collections.reverse(levels);

        // For levels A, B, C the reversed order C, B, A, each inserted under the title, ends up on
        // screen as A, B, C.
        for (Level level : levels) {
            addLevelItem(level);
        }

        // ADD SHOWS
        for (int i = 0; i < showIds.length; i++) {
            addShowItem(showIds[i]);
        }
    }

    /**
     * One listener serves both the row and its checkbox; onLevelItemClick tells them apart by the
     * clicked view's id.
     */
    private void addLevelItem(Level level) {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.checkable_item, null, false);
        TextView title = view.findViewById(R.id.checkableItemTitle);
        AppCompatCheckBox checkBox = view.findViewById(R.id.checkableItemCheckbox);

        title.setText(getString(level.getTitleRes()).toUpperCase());

        View.OnClickListener listener = v -> onLevelItemClick(level, checkBox, v);

        view.setOnClickListener(listener);
        checkBox.setOnClickListener(listener);

        levelItems.add(new LevelItem(level, view, title, checkBox));
        // If the title sits at index 2, the new row goes to index 3 and pushes rows added earlier
        // further down.
        int index = filter_layout.indexOfChild(levels_title_layout) + 1;
        filter_layout.addView(view, index);
    }

    private void addShowItem(int show) {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.checkable_item, null, false);
        TextView title = view.findViewById(R.id.checkableItemTitle);
        AppCompatCheckBox checkBox = view.findViewById(R.id.checkableItemCheckbox);

        title.setText(FilterKt.getShowString(show));

        View.OnClickListener listener = v -> onShowItemClick(show, checkBox, v);

        view.setOnClickListener(listener);
        checkBox.setOnClickListener(listener);

        showItems.add(new ShowItem(show, view, title, checkBox));
        int index = filter_layout.indexOfChild(shows_title_layout) + 1;
        filter_layout.addView(view, index);
    }

    /**
     * A tap on the checkbox has already toggled it, so isChecked is the new state. A tap on the
     * row leaves the checkbox unchanged, so the layout handler inverts it. Clicks on views with
     * any other id do nothing.
     */
    private void onLevelItemClick(Level level, AppCompatCheckBox checkBox, View view) {
        switch (view.getId()) {
            case R.id.checkableItemLayout:

                onLevelLayoutClick(level, checkBox.isChecked());
                break;

            case R.id.checkableItemCheckbox:

                onLevelCheckboxClick(level, checkBox.isChecked());
                break;
        }
    }

    private void onShowItemClick(int show, AppCompatCheckBox checkBox, View view) {
        switch (view.getId()) {
            case R.id.checkableItemLayout:

                onShowLayoutClick(show, checkBox.isChecked());
                break;

            case R.id.checkableItemCheckbox:

                onShowCheckboxClick(show, checkBox.isChecked());
                break;
        }
    }

    /**
     * For example, tapping an unchecked row gives isChecked false, so the box is set to true and
     * the level is added to the filters.
     */
    private void onLevelLayoutClick(Level level, boolean isChecked) {
        updateLevelItems(level, !isChecked, levelsExpanded);

        if (!isChecked) {
            addLevel(level);
        } else {
            removeLevel(level);
        }
    }

    private void onShowLayoutClick(int show, boolean isChecked) {
        updateShowItems(show, !isChecked, showsExpanded);

        if (!isChecked) {
            addShow(show);
        } else {
            removeShow(show);
        }
    }

    /**
     * The checkbox already shows the new state, so it is used as it is.
     */
    private void onLevelCheckboxClick(Level level, boolean isChecked) {
        updateLevelItems(level, isChecked, levelsExpanded);

        if (isChecked) {
            addLevel(level);
        } else {
            removeLevel(level);
        }
    }

    private void onShowCheckboxClick(int show, boolean isChecked) {
        updateShowItems(show, isChecked, showsExpanded);

        if (isChecked) {
            addShow(show);
        } else {
            removeShow(show);
        }
    }

    /**
     * Sets the matching row's box. A visible row that is checked and enabled is left visible.
     * Otherwise the row is hidden only when the section is collapsed: unchecking a shown row in a
     * collapsed section hides it, while in an expanded section it stays.
     */
    private void updateLevelItems(Level level, boolean isChecked, boolean staysExpanded) {
        for (LevelItem levelItem : levelItems) {
            if (levelItem.getLevel() == level) {
                levelItem.getCheckbox().setChecked(isChecked);

                if (levelItem.getView().getVisibility() == View.VISIBLE
                        && levelItem.getCheckbox().isChecked()
                        && levelItem.getCheckbox().isEnabled()) {
                    levelItem.getView().setVisibility(View.VISIBLE);
                } else if (!staysExpanded
                        && (!levelItem.getCheckbox().isChecked() || !levelItem.getCheckbox().isEnabled())) {
                    levelItem.getView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Works like updateLevelItems, matching rows by show id and using showsExpanded.
     */
    private void updateShowItems(int show, boolean isChecked, boolean staysExpanded) {
        for (ShowItem showItem : showItems) {
            if (showItem.getShow() == show) {
                showItem.getCheckBox().setChecked(isChecked);

                if (showItem.getView().getVisibility() == View.VISIBLE
                        && showItem.getCheckBox().isChecked()
                        && showItem.getCheckBox().isEnabled()) {
                    showItem.getView().setVisibility(View.VISIBLE);
                } else if (!staysExpanded
                        && (!showItem.getCheckBox().isChecked() || !showItem.getCheckBox().isEnabled())) {
                    showItem.getView().setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Removes the level from the shared level list by equality.
     */
    private void removeLevel(Level level) {
        Log.d("LessonFilter", "level to be removed to level filter list   :   " + level.name());
        AppCache.lessonFilters.getLevelList().remove(level);
    }

    private void removeShow(int show) {
        Log.d("LessonFilter", "level to be removed to level filter list   :   " + show);
        // Boxing picks List.remove(Object); remove(25) on a plain int would remove the element at
        // index 25 instead of show 25.
        AppCache.lessonFilters.getShowList().remove(Integer.valueOf(show));
    }

    private void addLevel(Level level) {
        Log.d("LessonFilter", "level to be added to level filter list   :   " + level.name());
        AppCache.lessonFilters.getLevelList().add(level);
    }

    private void addShow(int show) {
        Log.d("LessonFilter", "level to be added to level filter list   :   " + show);
        AppCache.lessonFilters.getShowList().add(Integer.valueOf(show));
    }

    /**
     * Empty or null text is ignored. The keyword set is created lazily as a LinkedHashSet, which
     * keeps insertion order and drops duplicates. The chip is taken off the popular row whether or
     * not it is popular, and the chosen-keyword row is made visible.
     */
    private void addKeyword(String keyword) {
        if (keyword != null && !keyword.equals("")) {
            if (AppCache.lessonFilters.getSearchKeywords() == null) {
                AppCache.lessonFilters.setSearchKeywords(new LinkedHashSet<>());
            }

            popularTopicAdapter.removeChip(keyword);
            keyTopicAdapter.addChip(keyword, false);

            AppCache.lessonFilters.getSearchKeywords().add(keyword);
            keyTopic_recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Popular topics go back onto the popular row; other keywords simply vanish. The
     * chosen-keyword row keeps its visibility even when it becomes empty.
     */
    private void removeKeyword(String topic) {
        if (topic != null && !topic.equals("")) {
            if (AppCache.lessonFilters.getSearchKeywords() == null) {
                AppCache.lessonFilters.setSearchKeywords(new LinkedHashSet<>());
            }

            keyTopicAdapter.removeChip(topic);
            if (popularTopics.contains(topic)) {
                popularTopicAdapter.addChip(topic, true);
            }

            AppCache.lessonFilters.getSearchKeywords().remove(topic);
        }
    }

    /**
     * Rotates the arrow and reveals every level row, checked or not.
     */
    private void expandLevels() {
        AnimationHelper.startAnimation(context, levels_arrow, R.anim.clockwise_fourtyfive, null);

        for (LevelItem levelItem : levelItems) {
            levelItem.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides level rows that are unchecked or disabled, leaving chosen levels on screen.
     */
    private void collapseLevels() {
        AnimationHelper.startAnimation(context, levels_arrow, R.anim.counterclockwise_fourtyfive, null);

        for (LevelItem levelItem : levelItems) {
            if (!levelItem.getCheckbox().isChecked() || !levelItem.getCheckbox().isEnabled()) {
                levelItem.getView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rotates the arrow and reveals every show row.
     */
    private void expandShows() {
        AnimationHelper.startAnimation(context, shows_arrow, R.anim.clockwise_fourtyfive, null);

        for (ShowItem showItem : showItems) {
            showItem.getView().setVisibility(View.VISIBLE);
        }
    }
}
