/*
 * Shows a paged grid of courses, either fetched from the server through ChinesePodAPIController
 * or, in downloaded-only mode, read from the local PlayListDB table, and lets the user filter,
 * switch between tile and long item layouts, open a course, star it and toggle offline mode.
 * onViewCreated binds the views, builds the toolbar and calls refreshPlaylists, which picks the
 * source: fetchPlaylists with AppCache.playlistFilters plus a paging scroll listener, or
 * loadLocalPlaylists. Every load ends by building a fresh PlaylistsAdapter over the shared courses
 * field with a new grid manager, or by showing one ElementErrorAdapter message row when nothing
 * matches. Offline toggles are posted as OfflineEvent on EventBus and come back through
 * onEventMainThread, which redraws the icon and reloads. The fragment registers on the bus in
 * onResume and unregisters in onDestroy, where every RxJava subscription held in disposables is
 * also disposed.
 */
package llc.chinesepod.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import de.greenrobot.event.EventBus;

import llc.chinesepod.android.widgets.ItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.CoursesActivity;
import llc.chinesepod.android.adapter.ElementErrorAdapter;
import llc.chinesepod.android.adapter.PlaylistsAdapter;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DaoSession;
import llc.chinesepod.android.db.PlayListDBDao;
import llc.chinesepod.android.db.model.PlayListDB;
import llc.chinesepod.android.events.OfflineEvent;
import llc.chinesepod.android.events.UpdatePlaylistStatusEvent;
import llc.chinesepod.android.models.PlaylistFilterItems;
import llc.chinesepod.android.models.chinesepod.Level;
import llc.chinesepod.android.models.chinesepod.courses.GetCourses;
import llc.chinesepod.android.utils.AppCache;
import llc.chinesepod.android.utils.ConnectivityDialogs;
import llc.chinesepod.android.utils.LayoutHelper;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.utils.UserPreferences;

/**
 * The inherited app field supplies the DAO session and appComponent, which holds sign-in state,
 * account type and the persisted downloaded-only flag used throughout.
 */
public class PlaylistsScreenFragment extends BaseFragment  {

    /**
     * Used as the log tag by the offline filter's debug output.
     */
    final String tag = getClass().getSimpleName();

    @BindView(R.id.fragment_playlists)
    CoordinatorLayout contentView;
    @BindView(R.id.toolbar_playilst)
    Toolbar toolbar;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.et_search)
    AppCompatEditText et_search;

    @BindView(R.id.img_offline)
    ImageView img_offline;


    /**
     * Set in onAttach and used for adapters, layout managers, toasts and navigation; it is already
     * set by the time onViewCreated runs.
     */
    private Context context;
    /**
     * Replaced on every load, so click positions and the save methods always index into the
     * adapter currently shown, through getCourses().
     */
    PlaylistsAdapter playlistsAdapter;
    DaoSession daoSession;
    /**
     * Tracks which layout the toggle is on; setupToolbar sets it back to true each time the
     * toolbar is built.
     */
    boolean isTileMode = true;
    /**
     * Scroll counters, overwritten on every onScrolled call before the paging test reads them.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Item count recorded when the last page finished arriving; loading is cleared only once the
     * count grows past it.
     */
    private int previousTotal = 0;
    /**
     * Starts true so the first onScrolled records the first page's count in previousTotal before
     * any near-end test runs.
     */
    private boolean loading = true;
    /**
     * How many items before the end of the list the next page is requested.
     */
    private int visibleThreshold = 5;
    /**
     * The scroll listener increments this and passes it to fetchPlaylists, which stores its
     * argument back here.
     */
    private int page = 1;
    /**
     * Every Rx subscription is added here and all of them are disposed together in onDestroy;
     * RxJava disposes at once anything added to an already-disposed composite.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Views are not bound here; ButterKnife binds them in onViewCreated once the hierarchy
        // exists.
        return inflater.inflate(R.layout.fragment_playlists_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Taken before any load, because refreshPlaylists at the end of this method may read the
        // local table.
        daoSession = app.getDaoSession();
        // Binding must come before setupToolbar and the listener setup below, since both use bound
        // fields; it also wires onClick to img_offline.
        ButterKnife.bind(this, view);
        LayoutHelper.applyLayout(view);

        // The search field does not take text input directly: finger-up on it opens the filter
        // bottom sheet.
        et_search.setOnTouchListener(filterTouchListener);
        setupToolbar();

        // Filters live in AppCache so they outlast this fragment; an empty PlaylistFilterItems is
        // created only the first time, so fetchPlaylists never receives null.
        if (AppCache.playlistFilters == null)
            AppCache.playlistFilters = new PlaylistFilterItems();

        // Gives the scroll listener a grid manager to read even before the first load installs its
        // own.
        gridLayoutManager = new GridLayoutManager(context, getSpanCount());
        refreshPlaylists();
    }

    private void setupToolbar() {
        // Signed-in and guest users get main_menu, everyone else about_menu; the layout-toggle
        // lookup further down is done only in the first case.
        if(app.appComponent.isSignedInOrGuest())
            toolbar.inflateMenu(R.menu.main_menu);
        else
            toolbar.inflateMenu(R.menu.about_menu);

        toolbar.setTitle("");
        toolbar.setSubtitle("");

        // The overflow icon is drawn with Iconics as a 24 dp menu glyph tinted with the app's red
        // color.
        Drawable overflow = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_menu)
                .color(getResources().getColor(R.color.red))
                .sizeDp(24);
        toolbar.setOverflowIcon(overflow);

        toolbar.setOnMenuItemClickListener(menuItemListener);
        // The stored item layout and isTileMode are reset to the tile form each time the toolbar
        // is built.
        UserPreferences.setPlaylistLayout(R.layout.item_playlists);
        isTileMode = true;

        // findItem returns null when the menu lacks the item, so the icon is only set when
        // main_menu was inflated.
        if(app.appComponent.isSignedInOrGuest()) {
            MenuItem item = toolbar.getMenu().findItem(R.id.listView_change);
            item.setIcon(R.drawable.b_view_tile_01);
        }
    }

    /**
     * Returns handleMenuItem's result; true tells the toolbar the click was handled.
     */
    Toolbar.OnMenuItemClickListener menuItemListener = menuItem -> handleMenuItem(menuItem);

    /**
     * Each handled menu id returns true; an unknown id, or the offline item for a blocked account,
     * returns false.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.login_signup:
                NavigationKt.openAccountDefault(context);
                return true;
            case R.id.offline_mode:
                int accountType = app.appComponent.getAccountType();
                // Account types 7 and 0 may not switch mode; they get a toast and the stored flag
                // stays as it is.
                if (accountType == 7 || accountType == 0) {
                    Toast.makeText(getContext(), "Please upgrade your account to change mode", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    Log.d("offline", "offline clicked   :   " + item.isChecked());
                    // The new mode is the opposite of the item's current check state; it is
                    // persisted with saveChanges before the icon is redrawn and the OfflineEvent
                    // is posted, so the event handler reloads from the new source.
                    app.appComponent.setDownloadedOnly(!item.isChecked());
                    app.appComponent.saveChanges();
                    Log.d("offline", "preference offline after clicking :   " + app.appComponent.isDownloadedOnly());

                    updateOfflineIcon(app.appComponent.isDownloadedOnly());
                    postOfflineEvent(new OfflineEvent(app.appComponent.isDownloadedOnly()));
                }

                return true;
            case R.id.listView_change:
                // The icon and isTileMode flip together; when the error row is showing, the switch
                // methods leave the list alone but the icon and flag still flip.
                if (isTileMode) {
                    toolbar.getMenu().findItem(R.id.listView_change).setIcon(R.drawable.b_view_list_01);
                    switchToLongLayout();
                    isTileMode = !isTileMode;
                } else {
                    toolbar.getMenu().findItem(R.id.listView_change).setIcon(R.drawable.b_view_tile_01);
                    switchToTileLayout();
                    isTileMode = !isTileMode; //flipping
                }
                return true;
            case R.id.about:
                NavigationKt.openAbout(context);
                return true;
            case R.id.help_feedback:
                NavigationKt.openHelp(context);
                return true;
            case R.id.setting:
                NavigationKt.openPreferences(context);
                return true;
        }
        return false;
    }

    /**
     * Shows every stored row, without the Offline-flag query that filterLocalPlaylists applies,
     * wrapping each in a GetCourses for the adapter.
     */
    private void loadLocalPlaylists() {
        progressBar.setVisibility(View.VISIBLE);
        // Reads the whole table synchronously on the calling thread.
        List<PlayListDB> storedCourses = daoSession.getPlayListDBDao().loadAll();

        if (storedCourses.size() > 0) {
            GetCourses[] courses = new GetCourses[storedCourses.size()];

            for (int i = 0; i < storedCourses.size(); i++) {
                courses[i] = new GetCourses(storedCourses.get(i));
            }

            // Arrays.asList gives a fixed-size list; fetchPlaylists assigns a new ArrayList before
            // appending, so add is never called on it.
            this.courses = Arrays.asList(courses);

            playlistsAdapter = new PlaylistsAdapter(context, this.courses, courseClickListener);
            gridLayoutManager = new GridLayoutManager(context, getSpanCount());
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // A pool size of zero for view type 0 means holders of that type are discarded instead
            // of reused, so rows are always inflated anew.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
            recyclerView.setAdapter(playlistsAdapter);
            progressBar.setVisibility(View.GONE);
        } else {
            // An empty table shows one message row in a linear layout; the layout switches and
            // onConfigurationChanged skip the ElementErrorAdapter, so the row stays as it is.
            LinearLayoutManager lLayout = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(lLayout);
            ElementErrorAdapter elementErrorAdapter = new ElementErrorAdapter(context, "No Local Materials", -1);
            recyclerView.setAdapter(elementErrorAdapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void refreshPlaylists() {
        if (!app.appComponent.isDownloadedOnly()) {
            // Paging only applies online; in downloaded-only mode the listener is removed because
            // every local row is shown at once.
            recyclerView.setOnScrollListener(scrollListener);
            // Always restarts from page 1 with whatever filters are currently stored in AppCache.
            fetchPlaylists(AppCache.playlistFilters, 1);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setOnScrollListener(null);
            loadLocalPlaylists();
        }
    }

    /**
     * Columns for the long layout: 2 from 900 dp of screen width, else 1; an 800 dp screen gets 1.
     */
    private int getLongSpanCount() {
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;

        return (screenWidthDp >= 900) ? 2 : 1;
    }

    /**
     * The local row and the adapter item are marked saved before the server answers; a failed
     * request is logged and the local row and adapter item are set back to unsaved. Only the
     * first row with this course id is updated.
     */
    private void markCourseSaved(int courseId, int position) {
        // Finds every stored row for this course id; setStoredCourseSaved updates only the first
        // one.
        List<PlayListDB> storedCourses = daoSession.getPlayListDBDao().queryBuilder().where(PlayListDBDao.Properties.Course_id.eq(courseId)).list();

        // Applied before the request is sent, so the star changes at once.
        setStoredCourseSaved(storedCourses, position, 1);

        ChinesePodAPIController chinesePodAPIController = new ChinesePodAPIController();

        // The request runs on the io scheduler and its result is delivered on the main thread,
        // where the adapter may be touched.
        disposables.add(chinesePodAPIController.getCP()
                .saveCourse(courseId, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(courseSaveResponse -> {
                    // When the course has no stored row, setStoredCourseSaved changed nothing, so
                    // this success callback is what updates the adapter item.
                    playlistsAdapter.getCourses().get(position).setSaved(1);
                    playlistsAdapter.notifyDataSetChanged();
                }, throwable -> {
                    LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                    // Rolls the row and adapter item back to unsaved; the error is only logged,
                    // nothing is shown to the user.
                    setStoredCourseSaved(storedCourses, position, 0);
                }, () -> {
                }));
    }

    /**
     * Sets the first stored row of the course and the adapter item at position to the given saved
     * state. Without a stored row nothing changes.
     */
    private void setStoredCourseSaved(List<PlayListDB> storedCourses, int position, int saved) {
        if (storedCourses.size() > 0) {
            PlayListDB course = storedCourses.get(0);
            course.setSaved(saved);
            daoSession.getPlayListDBDao().update(course);
            // Because the adapter update sits inside the row check, a course with no stored row
            // only changes on screen through the server callback.
            playlistsAdapter.getCourses().get(position).setSaved(saved);
            playlistsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The list the current adapter was built from; online loads append to it one course at a time.
     */
    List<GetCourses> courses;
    /**
     * The scroll listener reads its counts from this field, so each place that installs a grid
     * manager also stores it here.
     */
    GridLayoutManager gridLayoutManager;

    /**
     * Tile columns by screen width: 1000 dp gives 4, 700 dp gives 3, 400 dp gives 2.
     */
    private int getSpanCount() {
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;

        return (screenWidthDp >= 900) ? 4 : ((screenWidthDp >= 600) ? 3 : 2);
    }

    /**
     * Does nothing when no adapter is set or the error row is showing.
     */
    private void switchToLongLayout() {
        if (recyclerView.getAdapter() != null) {
            if (!(recyclerView.getAdapter() instanceof ElementErrorAdapter)) {
                gridLayoutManager = new GridLayoutManager(context, getLongSpanCount());
                recyclerView.setLayoutManager(gridLayoutManager);
                // The preference changes before the adapter is reattached and notified, so every
                // row that is rebound afterwards sees the long layout.
                UserPreferences.setPlaylistLayout(R.layout.item_playlists_long);
                // Setting the same adapter again makes the RecyclerView drop its current views and
                // bind them again under the new manager.
                recyclerView.setAdapter(playlistsAdapter);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void switchToTileLayout() {
        if (recyclerView.getAdapter() != null) {
            if (!(recyclerView.getAdapter() instanceof ElementErrorAdapter)) {
                // The mirror of switchToLongLayout, using the tile span count and the tile item
                // layout.
                gridLayoutManager = new GridLayoutManager(context, getSpanCount());
                recyclerView.setLayoutManager(gridLayoutManager);
                UserPreferences.setPlaylistLayout(R.layout.item_playlists);
                recyclerView.setAdapter(playlistsAdapter);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The twin of markCourseSaved: a failed request sets the local row and adapter item back to
     * saved.
     */
    private void markCourseUnsaved(int courseId, int position) {
        List<PlayListDB> storedCourses = daoSession.getPlayListDBDao().queryBuilder().where(PlayListDBDao.Properties.Course_id.eq(courseId)).list();

        // Optimistic as in markCourseSaved: the row and adapter item go to unsaved before the
        // request is sent.
        setStoredCourseSaved(storedCourses, position, 0);

        ChinesePodAPIController chinesePodAPIController = new ChinesePodAPIController();

        disposables.add(chinesePodAPIController.getCP()
                .saveCourse(courseId, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Covers courses without a stored row, whose adapter item the optimistic step
                    // above leaves unchanged.
                    playlistsAdapter.getCourses().get(position).setSaved(0);
                    playlistsAdapter.notifyDataSetChanged();
                }, throwable -> {
                    LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                    // Restores saved state on failure; the error is only logged.
                    setStoredCourseSaved(storedCourses, position, 1);
                }, () -> {
                }));
    }

    /**
     * Works only on rows whose Offline flag is true. With an active filter it keeps a row if it
     * matches any one criterion; with no filter it shows all such rows.
     */
    private void filterLocalPlaylists(PlaylistFilterItems filterItems) {
        List<PlayListDB> storedCourses = daoSession.getPlayListDBDao().queryBuilder().where(PlayListDBDao.Properties.Offline.eq(true)).list();
        if (storedCourses.size() > 0) {
            // A filter is active when starred is set or the keyword or level list is non-null and
            // non-empty.
            if (filterItems.isStared() || ((filterItems.getSearchKeywords() != null) && (filterItems.getSearchKeywords().size() != 0))
                    || ((filterItems.getLevelList() != null) && (filterItems.getLevelList().size() != 0))) {
                List<PlayListDB> tempCourses = new ArrayList<>();

                for (int i = 0; i < storedCourses.size(); i++) {
                    PlayListDB course = storedCourses.get(i);
                    // Criteria are ORed: a course is added once for each criterion it meets, and
                    // distinct() below removes the repeats.
                    if (filterItems.isStared()) {
                        if (course.getSaved().intValue() == 1) {
                            tempCourses.add(course);
                        }
                    }

                    if (filterItems.getSearchKeywords() != null) {
                        Log.d(tag,"--------------------- keywords -------------------------");
                        for (String keyword : filterItems.getSearchKeywords()) {
                            Log.d(tag, keyword);

                            // String.contains is case-sensitive, so the keyword "tea" does not
                            // match a title containing only "Tea".
                            if(course.getCourse_introduction().contains(keyword)) {
                                tempCourses.add(course);
                            }

                            if(course.getCourse_title().contains(keyword)) {
                                tempCourses.add(course);
                            }

                            if (course.getLessons_json().contains(keyword)) {
                                tempCourses.add(course);
                            }
                        }
                    }

                    // Stored levels are lower-cased and any level starting with "pre" or "upper"
                    // is normalised, so "Upper-Intermediate" becomes "upper intermediate" and
                    // matches a filter titled "Upper Intermediate"; break stops at the first
                    // matching level.
                    for (Level level : filterItems.getLevelList()) {
                        Log.d("FilterTest", course.getLevel().toLowerCase() + "     :       " + level.getTitleString().toLowerCase());

                        String local_level_title = course.getLevel().toLowerCase();

                        if(local_level_title.startsWith("pre")) {
                            local_level_title = "pre intermediate";
                        } else if(local_level_title.startsWith("upper")) {
                            local_level_title = "upper intermediate";
                        }

                        if(local_level_title.equals(level.getTitleString().toLowerCase())) {
                            tempCourses.add(course);
                            break;
                        }
                    }
                }

                Log.d(tag, "--------------------- Testing offline filter ------------------------------");
                Log.d(tag, "size    :   " + tempCourses.size());
                for(PlayListDB temp : tempCourses) {
                    Log.d(tag, temp.getCourse_title());
                }
                Log.d(tag, "--------------------- Testing  after  offline filter ------------------------------");

                // The same row object can be in tempCourses several times; distinct() keeps the
                // first of each and the order in which rows were found. No scheduler is set, so
                // this runs synchronously on the calling thread and the map step returns the list
                // unchanged.
                disposables.add(Observable.fromIterable(tempCourses).distinct().toList()
                        .map(new Function<List<PlayListDB>, List<PlayListDB>>() {
                            @Override
                            public List<PlayListDB> apply(List<PlayListDB> list) throws Exception {
                                return list;
                            }
                        })
                        .subscribe(new Consumer<List<PlayListDB>>() {
                            @Override
                            public void accept(List<PlayListDB> playListDBS) throws Exception {
                                Log.d(tag, "size    :   " + playListDBS.size());
                                for(PlayListDB temp : playListDBS) {
                                    Log.d(tag, temp.getCourse_title());
                                }

                                // An empty result shows the "No Match Materials" row instead of an
                                // empty grid.
                                if(playListDBS.size() > 0) {
                                    GetCourses[] courses = new GetCourses[playListDBS.size()];

                                    for (int i = 0; i < playListDBS.size(); i++) {
                                        courses[i] = new GetCourses(playListDBS.get(i));
                                    }
                                    PlaylistsScreenFragment.this.courses = Arrays.asList(courses);
                                    playlistsAdapter = new PlaylistsAdapter(context, PlaylistsScreenFragment.this.courses, courseClickListener);
                                    gridLayoutManager = new GridLayoutManager(context, getSpanCount());
                                    recyclerView.setLayoutManager(gridLayoutManager);
                                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                                    recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                                    recyclerView.setAdapter(playlistsAdapter);
                                    progressBar.setVisibility(View.GONE);
                                } else {
                                    LinearLayoutManager lLayout = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
                                    recyclerView.setLayoutManager(lLayout);
                                    ElementErrorAdapter elementErrorAdapter = new ElementErrorAdapter(context, "No Match Materials", -1);
                                    recyclerView.setAdapter(elementErrorAdapter);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }));
            } else {
                // No filter is active, so every offline row is shown.
                GetCourses[] courses = new GetCourses[storedCourses.size()];

                for (int i = 0; i < storedCourses.size(); i++) {
                    courses[i] = new GetCourses(storedCourses.get(i));
                }
                this.courses = Arrays.asList(courses);
                playlistsAdapter = new PlaylistsAdapter(context, this.courses, courseClickListener);
                gridLayoutManager = new GridLayoutManager(context, getSpanCount());
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                recyclerView.setAdapter(playlistsAdapter);
                progressBar.setVisibility(View.GONE);
            }
        } else {
            // No rows have the Offline flag set, so the "No Local Materials" row is shown whatever
            // the filter.
            LinearLayoutManager lLayout = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(lLayout);
            ElementErrorAdapter elementErrorAdapter = new ElementErrorAdapter(context, "No Local Materials", -1);
            recyclerView.setAdapter(elementErrorAdapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * pos indexes the current adapter's course list. The card or its SVG view opens
     * CoursesActivity with the course as JSON under "courseData"; the save button toggles the star
     * from the item's current saved value.
     */
    ItemClickListener courseClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int pos) {
            switch (v.getId()) {
                case R.id.card:
                case R.id.webview_svg:
                    try {
                        String jsonCourse = new Gson().toJson(playlistsAdapter.getCourses().get(pos));
                        Intent intent = new Intent(context, CoursesActivity.class);
                        intent.putExtra("courseData", jsonCourse);
                        startActivity(intent);
                    } catch (Exception e) {
                        // A failure while serialising or starting the activity is only printed;
                        // nothing is shown to the user.
                        e.printStackTrace();
                    }
                    break;
                case R.id.btn_save:
                    // A saved value of 0 means not starred, so the click stars the course; any
                    // other value unstars it.
                    if (playlistsAdapter.getCourses().get(pos).getSaved() == 0) {
                        markCourseSaved(playlistsAdapter.getCourses().get(pos).getCourse_id(), pos);
                    } else {
                        markCourseUnsaved(playlistsAdapter.getCourses().get(pos).getCourse_id(), pos);
                    }
                    break;
            }
        }
    };

    /**
     * Returns true only on ACTION_UP, consuming that event; all other touch actions return false
     * and reach the EditText as usual.
     */
    View.OnTouchListener filterTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                    PlaylistFilterBottomSheetFragment sheetDialogFragment =
                            new PlaylistFilterBottomSheetFragment();

                    // The sheet receives this fragment so it can call back into it.
                    sheetDialogFragment.setScreenFragment(PlaylistsScreenFragment.this);
                    sheetDialogFragment.show(getActivity().getSupportFragmentManager(),
                            "PlaylistFilter");
                    return true;
                default:
                    return false;
            }
        }
    };

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            try {
                // visibleItemCount counts the views attached to the RecyclerView, while the total
                // and first visible position come from the gridLayoutManager field.
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                // While a page is pending, it counts as arrived as soon as the item count exceeds
                // previousTotal; the progress bar is then hidden and the new count recorded.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        previousTotal = totalItemCount;
                    }

                }
                // Near-end test with visibleThreshold 5: 40 items, 8 visible, first visible 28
                // gives 32 <= 33, so the next page is fetched. loading is set again at once and
                // only the growth check above clears it (fetchPlaylists no longer does), so no
                // further fetch goes out until the item count grows past previousTotal.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    page++;
                    fetchPlaylists(AppCache.playlistFilters, page);
                    loading = true;
                }
            } catch (Exception e) {
                // Any exception while reading the counts or fetching is printed and scrolling
                // carries on.
                e.printStackTrace();
            }

        }
    };

    @Override
    public void onDestroy() {
        // Both checks make teardown safe whether or not onResume ever registered the fragment or
        // anything was subscribed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume if not already; since unregistering only happens in onDestroy,
        // events also arrive while the fragment is paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Keeps the icon in step with the stored flag, which may have changed on another screen.
        updateOfflineIcon(app.appComponent.isDownloadedOnly());
    }

    public void fetchPlaylists(PlaylistFilterItems playlistFilterItems, int page) {
        // Records the requested page for the scroll listener.
        this.page = page;
        progressBar.setVisibility(View.VISIBLE);
        ChinesePodAPIController chinesePodAPIController = new ChinesePodAPIController();

        String filter_studied = "";
        // A starred filter first becomes the marker "saved", used to fill filterStudied, and
        // further down the query value "true".
        if ((playlistFilterItems.isStared() ? 1 : 0) == 1) {
            filter_studied = "saved";
        }
        List<Level> filterLevels;
        Boolean filter_keywords;

        // A null or empty level list becomes an empty list, so the loop below adds no categories.
        filterLevels = playlistFilterItems.getLevelList() != null && playlistFilterItems.getLevelList().size() > 0 ? playlistFilterItems.getLevelList() : new ArrayList<>();
        filter_keywords = playlistFilterItems.getSearchKeywords() != null && playlistFilterItems.getSearchKeywords().size() > 0;

        List<String> filterStudied = new ArrayList<>();
        List<String> filterCategories = new ArrayList<>();

        if (!filter_studied.isEmpty()) {
            filterStudied.add(filter_studied);
        }

        for (Level level : filterLevels) {
            // Each level contributes its API integer; they are joined with ", ", so levels with
            // integers 2 and 3 give "2, 3".
            filterCategories.add(String.valueOf(level.getApiInt()));
        }

        if(app.appComponent.isDownloadedOnly()) {
            // In downloaded-only mode filtering is done locally and no request is made.
            filterLocalPlaylists(playlistFilterItems);
        } else {
            // Whatever list was there before is replaced by a new empty one rather than emptied in
            // place, so the adapter still on screen keeps its old items until the first new course
            // arrives and a fresh adapter is built, or an empty answer ends in the no-match row.
            if (courses != null) {
                courses = new ArrayList<>();
                courses.clear();
            } else {
                courses = new ArrayList<>();
            }

            ArrayList<Observable<List<GetCourses>>> observables = new ArrayList<>();

            // The value sent to the API: an empty string when starred is off, "true" when it is
            // on.
            if (filter_studied.isEmpty()) {
                filter_studied = "";
            } else {
                filter_studied = "true";
            }

            // Three request shapes: with keywords, one search per keyword; with only levels or
            // starred, one search with an empty keyword; with no filter, the plain course list
            // from getCourses2.
            if (filter_keywords) {
                for (String keyword : playlistFilterItems.getSearchKeywords()) {
                    // Keywords "food" and "travel" with levels 2 and 3 and starred on give two
                    // calls, each with categories "2, 3" and studied "true".
                    observables.add(chinesePodAPIController.getCP().searchCourses(keyword, String.join(", ", filterCategories), filter_studied));
                }

                // merge runs the searches concurrently and flatMap splits each answer into single
                // courses. distinct by course id drops a course returned by several keyword
                // searches, so course 12 found by both searches is shown once.
                disposables.add(Observable.merge(observables)
                        .flatMap(new Function<List<GetCourses>, ObservableSource<GetCourses>>() {
                            @Override
                            public ObservableSource<GetCourses> apply(List<GetCourses> getCourses) throws Exception {
                                return Observable.fromIterable(getCourses);
                            }
                        }).distinct(GetCourses::getCourse_id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<GetCourses>() {
                            @Override
                            public void accept(GetCourses getCourses) throws Exception {
                                // Each course is appended to the shared list, and a new adapter
                                // and grid manager are built over that list for every course that
                                // arrives.
                                courses.add(getCourses);

                                if (!courses.isEmpty()) {
                                    playlistsAdapter = new PlaylistsAdapter(context, courses, courseClickListener);
                                    gridLayoutManager = new GridLayoutManager(context, getSpanCount());
                                    recyclerView.setLayoutManager(gridLayoutManager);
                                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                                    recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                                    recyclerView.setAdapter(playlistsAdapter);
                                }
                                Log.d("getPlaylist", "After add courseslist.size(): " + courses.size() + " Playlist name: " + getCourses.getCourse_title());
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Courses already received stay on screen; the connectivity error
                                // view is used only when the RecyclerView has no adapter at all.
                                if (recyclerView.getAdapter() != null) {
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                } else {
                                    ConnectivityDialogs.showListError(context, recyclerView, "playlists", throwable);
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception {
                                try {
                                    if (recyclerView.getAdapter() != null) {
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                    // An empty answer never reaches the per-course consumer.
                                    if (courses.isEmpty()) {
                                        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                                        recyclerView.setAdapter(new ElementErrorAdapter(context, "No Suitable Materials", -1));
                                    }
                                    progressBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    Log.e("MyTag", "An error occurred while updating the RecyclerView", e);
                                }
                            }
                        }));
            } else if ((filterCategories.size() > 0) || (filterStudied.size() > 0)) {
                // The keyword is empty, so only the categories and the studied flag narrow the
                // search.
                observables.add(chinesePodAPIController.getCP().searchCourses("", String.join(", ", filterCategories), filter_studied));

                disposables.add(Observable.merge(observables)
                        .flatMap(new Function<List<GetCourses>, ObservableSource<GetCourses>>() {
                            @Override
                            public ObservableSource<GetCourses> apply(List<GetCourses> getCourses) throws Exception {
                                return Observable.fromIterable(getCourses);
                            }
                        }).distinct(GetCourses::getCourse_id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<GetCourses>() {
                            @Override
                            public void accept(GetCourses getCourses) throws Exception {
                                courses.add(getCourses);

                                if (!courses.isEmpty()) {
                                    playlistsAdapter = new PlaylistsAdapter(context, courses, courseClickListener);
                                    gridLayoutManager = new GridLayoutManager(context, getSpanCount());
                                    recyclerView.setLayoutManager(gridLayoutManager);
                                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                                    recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                                    recyclerView.setAdapter(playlistsAdapter);
                                }
                                Log.d("getPlaylist", "After add courseslist.size(): " + courses.size() + " Playlist name: " + getCourses.getCourse_title());
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                if (recyclerView.getAdapter() != null) {
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                } else {
                                    ConnectivityDialogs.showListError(context, recyclerView, "playlists", throwable);
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception {
                                try {
                                    if (recyclerView.getAdapter() != null) {
                                        // Gives the adapter the finished list once more before the
                                        // final refresh.
                                        playlistsAdapter.setCourses(courses);
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                    // An empty answer never reaches the per-course consumer.
                                    if (courses.isEmpty()) {
                                        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                                        recyclerView.setAdapter(new ElementErrorAdapter(context, "No Suitable Materials", -1));
                                    }
                                    progressBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    Log.e("MyTag", "An error occurred while updating the RecyclerView", e);
                                }
                            }
                        }));
            } else {
                // With no filter set, the unfiltered course list is requested.
                observables.add(chinesePodAPIController.getCP().getCourses2());

                disposables.add(Observable.merge(observables)
                        .flatMap(new Function<List<GetCourses>, ObservableSource<GetCourses>>() {
                            @Override
                            public ObservableSource<GetCourses> apply(List<GetCourses> getCourses) throws Exception {
                                return Observable.fromIterable(getCourses);
                            }
                        }).distinct(GetCourses::getCourse_id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<GetCourses>() {
                            @Override
                            public void accept(GetCourses getCourses) throws Exception {
                                courses.add(getCourses);

                                if (!courses.isEmpty()) {
                                    playlistsAdapter = new PlaylistsAdapter(context, courses, courseClickListener);
                                    gridLayoutManager = new GridLayoutManager(context, getSpanCount());
                                    recyclerView.setLayoutManager(gridLayoutManager);
                                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                                    recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                                    recyclerView.setAdapter(playlistsAdapter);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Same error handling as the search branches: keep what is shown,
                                // or show the list error when there is no adapter.
                                if (recyclerView.getAdapter() != null) {
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                } else {
                                    ConnectivityDialogs.showListError(context, recyclerView, "playlists", throwable);
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception {

                                if (recyclerView.getAdapter() != null) {
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                                // An empty answer never reaches the per-course consumer.
                                if (courses.isEmpty()) {
                                    recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                                    recyclerView.setAdapter(new ElementErrorAdapter(context, "No Suitable Materials", -1));
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        }));
            }
        }
    }

    /**
     * EventBus calls this on the main thread. Ids are compared as strings, so matching does not
     * depend on the numeric types of the two getters; only the first matching course is updated,
     * and nothing happens before an adapter exists.
     */
    public void onEventMainThread(UpdatePlaylistStatusEvent event) {
        if (playlistsAdapter == null) return;
        for (GetCourses course : playlistsAdapter.getCourses()) {
            if (String.valueOf(course.getCourse_id()).equals(String.valueOf(event.getCourse_id()))) {
                course.setSaved(event.getSaved());
                playlistsAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @OnClick(R.id.img_offline)
    public void onClick(View v) {
        if(v.getId() == R.id.img_offline) {
            int accountType = app.appComponent.getAccountType();
            // The same account gate as the toolbar's offline item.
            if (accountType == 7 || accountType == 0) {
                Toast.makeText(getContext(), "Please upgrade your account to change mode", Toast.LENGTH_SHORT).show();
            } else {
                // The icon is drawn from the flag before it is flipped; the OfflineEvent posted
                // below reaches onEventMainThread, which redraws it from the new value and
                // reloads.
                updateOfflineIcon(app.appComponent.isDownloadedOnly());
                app.appComponent.setDownloadedOnly(!app.appComponent.isDownloadedOnly());
                app.appComponent.saveChanges();
                postOfflineEvent(new OfflineEvent(app.appComponent.isDownloadedOnly()));
            }
        }
    }

    /**
     * findItem returns null when the menu has no offline item, as with about_menu, and the
     * resulting NullPointerException is caught so the image below is still updated.
     */
    public void updateOfflineIcon(boolean isOffline) {
        try {
            toolbar.getMenu().findItem(R.id.offline_mode).setChecked(isOffline);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (!isOffline) {
            img_offline.setImageDrawable(getResources().getDrawable(R.drawable.i_online));
        } else {
            img_offline.setImageDrawable(getResources().getDrawable(R.drawable.i_offline));
        }
    }

    public void postOfflineEvent(OfflineEvent event) {
        // Sent on the default bus, where this fragment receives it too while registered.
        EventBus.getDefault().post(event);
    }

    public void onEventMainThread(OfflineEvent event) {
        // The icon follows the event's value and the list reloads from whichever source the stored
        // flag now selects.
        updateOfflineIcon(event.isOffline());
        refreshPlaylists();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout can change before views are bound or after they are gone, so nothing is done
        // without a RecyclerView.
        if (recyclerView == null) return;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            if (!(recyclerView.getAdapter() instanceof ElementErrorAdapter)) {
                // The stored item layout decides the column rule: turning a 600 dp screen into a
                // 960 dp one gives 2 columns in long mode and 4 in tile mode.
                boolean newLayout = (UserPreferences.getPlaylistLayout() == R.layout.item_playlists_long);
                ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount((newLayout) ? getLongSpanCount() : getSpanCount());
            }
        }
    }

    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);
        // Kept for the rest of the fragment, where it is used instead of getContext().
        context = _context;
    }
}
