/*
 * Shows the lesson library in a RecyclerView, either paging through online search results or
 * listing lessons stored in the local database when downloaded-only mode is on. onViewCreated
 * binds the views, builds the toolbar and calls refreshLessons, which either starts paging through
 * loadLessons with the shared filters in AppCache or loads local lessons. Online results stream
 * through an RxJava chain that appends to the lessons list, and on completion showLessons installs
 * or refreshes the adapter; the scroll listener then raises page and asks for more. The offline
 * switch is persisted in appComponent and broadcast as an OfflineEvent over EventBus, which this
 * fragment also receives in order to reload. Item clicks open LessonActivity with a window of
 * lessons serialized as JSON, and each item's popup menu queues tracks, toggles bookmark or
 * studied state, or starts a download.
 */
package llc.chinesepod.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import search.LessonFilter;

import llc.chinesepod.android.widgets.ItemClickListener;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import de.greenrobot.event.EventBus;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.activities.MainActivity;
import llc.chinesepod.android.adapter.ElementErrorAdapter;
import llc.chinesepod.android.adapter.LessonAdapter2;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.LessonDetailDBDao;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.dialogs.DownloadDialog;
import llc.chinesepod.android.events.OfflineEvent;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.LessonFilterItems;
import llc.chinesepod.android.models.chinesepod.Level;
import llc.chinesepod.android.models.chinesepod.lessons.LessonByResponse;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.utils.AppCache;
import llc.chinesepod.android.utils.LayoutHelper;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.utils.UserPreferences;
import llc.chinesepod.android.widgets.WrapContentGridLayoutManager;
import llc.chinesepod.android.widgets.WrapContentLinearLayoutManager;

import retrofit2.Response;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class LessonsScreenFragment extends BaseFragment
{
    /**
     * Log tag for the status-change and offline-filter error handlers.
     */
    final String tag = getClass().getSimpleName();
    /**
     * Backing list handed to every LessonAdapter2 built here; loadLessons swaps in a new list for
     * page 1 and addLoadedLesson appends to it, while the local loaders clear it or create it.
     */
    List<LibraryLesson> lessons;
    LessonAdapter2 adapter;
    LinearLayoutManager layoutManager;
    /**
     * Toggle state for the layout menu item; true matches the short item_lesson2 layout and tile
     * icon that setupToolbar sets, and each toggle flips it.
     */
    boolean tileView = true;

    @BindView(R.id.toolbar_lesson)
    Toolbar toolbar;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.img_offline)
    ImageView img_offline;
    @BindView(R.id.et_search)
    AppCompatEditText et_search;
    @BindView(R.id.fragment_lesson)
    CoordinatorLayout contentView;


    /**
     * Set in onAttach and used for every view, dialog, adapter and navigation call, so methods
     * here must not run before the fragment is attached.
     */
    private Context context;
    /**
     * Written only by setOfflineMode; loadLessons checks it and filters the local database instead
     * of calling the API when it is true.
     */
    boolean offlineMode = false;


    /**
     * Item count reached by the last completed page; the scroll listener treats loading as
     * finished once the count grows past it, and loadLessons resets it to 0 for page 1.
     */
    private int previousTotal = 0;

    /**
     * True while a page request is outstanding, which stops the scroll listener from asking for
     * another page.
     */
    private boolean loading = true;
    /**
     * How many items from the end the first visible position may be before the next page is
     * requested.
     */
    private int visibleThreshold = 5;
    /**
     * Written by scrollListener on each scroll event; the comment inside it says what each one
     * actually holds.
     */
    int firstVisibleItem, visibleItemCount, lastVisibleItem;

    /**
     * One-based page of online results; pageOffset turns it into the API offset.
     */
    private int page = 1;

    private String filter = "ALL";
    private ConnectivityInteractor networkMonitor;
    /**
     * Lesson whose popup menu was opened last; the download dialog reads it later, after the
     * storage permission flow completes.
     */
    private LibraryLesson selectedLesson;
    private DownloadDialog downloadDialog;

    /**
     * Collects every RxJava subscription made here so onDestroy can dispose them together.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Latest online lessons subscription; a new page-1 request removes it from subscriptions,
     * which disposes it, so results of an older query cannot be appended to the fresh list.
     */
    private Disposable lessonsRequest;

    /**
     * Routes toolbar menu clicks to onToolbarItemSelected.
     */
    Toolbar.OnMenuItemClickListener toolbarListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            return onToolbarItemSelected(menuItem);
        }
    };

    /**
     * Click handler passed to each LessonAdapter2: the more button opens the popup menu, and the
     * card opens the lesson. Any exception is only printed.
     */
    ItemClickListener itemListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, final int position) {
            try {
                switch (view.getId()) {
                    case R.id.btn_more:
                        showLessonMenu(view, position);
                        break;
                    // Click on any lesson item
                    case R.id.card:
                        // A user who is neither signed in nor a guest, tapping a lesson whose free
                        // flag is 0, is sent to the host activity's storage permission request
                        // instead; the cast requires the host to be MainActivity.
                        if (!app.appComponent.isSignedInOrGuest() && adapter.getLessons().get(position).getFree() == 0)
                            ((MainActivity) context).requestStoragePermission();
                        else {
                            // The clicked lesson travels as JSON under "lesson", and a surrounding
                            // slice of the list under "lessonList" so the lesson screen can move
                            // between neighbours.
                            Intent i = new Intent(context, LessonActivity.class);
                            i.putExtra("lesson", new Gson().toJson(adapter.getLessons().get(position)));
                            String json_list;
                            // With 40 lessons, a tap at position 10 leaves 30 lessons ahead, so
                            // indices 10 to 21 are sent; a tap at position 30 leaves only 10, so
                            // indices 25 to 34 are sent instead.
                            if (adapter.getLessons().size() >= 20) {
                                // if data overflow 12 elements, send current element and 11 next lessons to activity
                                if (adapter.getLessons().size() - position >= 12) {
                                    // use try catch to prevent overflow
                                    try {
                                        // Here position + 12 is at most the list size, so the
                                        // twelve lessons starting at the tapped one are sent.
                                        json_list = new Gson().toJson(adapter.getLessons().subList(position, position + 12));
                                    } catch (IndexOutOfBoundsException ex) {
                                        json_list = new Gson().toJson(adapter.getLessons().subList(position, adapter.getLessons().size()));
                                    }
                                }
                                // else send lessons from (position - 5) up to (position + 5) to activity
                                else {
                                    // use try catch to prevent overflow
                                    try {
                                        // Because at least 20 lessons exist and fewer than 12
                                        // follow the tap, position is at least 9 here, so position
                                        // - 5 never goes below 0; with 20 lessons at position 12
                                        // this sends indices 7 to 16.
                                        json_list = new Gson().toJson(adapter.getLessons().subList(position - 5, position + 5));
                                    } catch (IndexOutOfBoundsException ex) {
                                        // Reached when fewer than five lessons follow the clicked
                                        // one. For example, 20 lessons at position 18 sends
                                        // indices 13 to 19.
                                        json_list = new Gson().toJson(adapter.getLessons().subList(position - 5, adapter.getLessons().size()));
                                    }
                                }
                                // send list to activity
                                i.putExtra("lessonList", json_list);
                            }
                            // if list count < 20, just send all of it to activity, no splicing required
                            else {
                                // Below 20 lessons the whole list is sent, so the tapped lesson's
                                // index in it equals position.
                                json_list = new Gson().toJson(adapter.getLessons());
                                i.putExtra("lessonList", json_list);
                            }
                            startActivity(i);
                        }
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    };



    /**
     * Builds the per-lesson popup: titles follow the lesson's current bookmark and studied flags,
     * queue entries appear only when a queue exists, and each queue sub-item is hidden when its
     * track URL is null or empty. The chosen item is then dispatched to queueing, status updates,
     * the introduction dialog or the download flow.
     */
    private void showLessonMenu(View view, final int position) {
        PopupMenu popup = new PopupMenu(context, view);
        popup.getMenuInflater().inflate(R.menu.lesson_menu, popup.getMenu());

        String id = adapter.getLessons().get(position).getV3_id();
        // Stored on the fragment because the download dialog opens only after the asynchronous
        // permission callback.
        selectedLesson = adapter.getLessons().get(position);

        final LibraryLesson lesson = adapter.getLessons().get(position);
        // A flag of 0 means not yet bookmarked, so the item offers to bookmark; any other value
        // offers removal. The studied item below follows the same rule.
        if (lesson.getBookmark() == 0) popup.getMenu().findItem(R.id.menu_bookmark)
            .setTitle(getResources().getString(R.string.menu_bookmark));
        else popup.getMenu().findItem(R.id.menu_bookmark)
            .setTitle(getResources().getString(R.string.menu_remove_bookmark));

        if (lesson.getStudied() == 0) popup.getMenu().findItem(R.id.menu_studied)
            .setTitle(getResources().getString(R.string.menu_studied));
        else popup.getMenu().findItem(R.id.menu_studied)
            .setTitle(getResources().getString(R.string.menu_not_studied));

        // show queue options only if a queue exists
        if (app.getQueue() != null) {
            // Both top-level queue menus depend on app.getQueue(); with no queue neither
            // addToQueue nor addToQueueNext could add anything.
            popup.getMenu().findItem(R.id.menu_addToQueue).setVisible(true);
            popup.getMenu().findItem(R.id.menu_playNext).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.menu_addToQueue).setVisible(false);
            popup.getMenu().findItem(R.id.menu_playNext).setVisible(false);
        }
        // hide Add Video item if no video
        if (        lesson.getVideo() == null ||
                    lesson.getVideo().equals("")
        ) {
            popup.getMenu().findItem(R.id.menu_addToQueue).getSubMenu()  // hide "Add Video" option of "Add to queue"
                .findItem(R.id.menu_addVideo).setVisible(false);
            popup.getMenu().findItem(R.id.menu_playNext).getSubMenu()    // hide "Add Video" option of "Play Next"
                .findItem(R.id.menu_addVideo_next).setVisible(false);
        }
        // hide Add Lesson item if no lesson audio
        if (        lesson.getRadio_quality_mp3()  == null ||
                    lesson.getRadio_quality_mp3().equals("") ||
                    lesson.getHigh_quality_mp3() == null ||
                    lesson.getHigh_quality_mp3().equals("")
        ) {
            popup.getMenu().findItem(R.id.menu_addToQueue).getSubMenu()    // hide "Add Lesson" option of "Add to queue"
                .findItem(R.id.menu_addLesson).setVisible(false);
            popup.getMenu().findItem(R.id.menu_playNext).getSubMenu()      // hide "Add Lesson" option of "Play Next"
                .findItem(R.id.menu_addLesson_next).setVisible(false);
        }
        // hide Add Dialogue item if no dialogue audio
        if (lesson.getDialogue_mp3() == null ||
                lesson.getDialogue_mp3().equals("")
        ) {
            popup.getMenu().findItem(R.id.menu_addToQueue).getSubMenu()    // hide "Add Dialogue" option of "Add to queue"
                .findItem(R.id.menu_addDialogue).setVisible(false);
            popup.getMenu().findItem(R.id.menu_playNext).getSubMenu()      // hide "Add Dialogue" option of "Play Next"
                .findItem(R.id.menu_addDialogue_next).setVisible(false);
        }
        // hide Add Vocabulary item if no review audio
        if (lesson.getReview_mp3() == null ||
                lesson.getReview_mp3().equals("")
        ) {
            popup.getMenu().findItem(R.id.menu_addToQueue).getSubMenu()    // hide "Add Review" option of "Add to queue"
                .findItem(R.id.menu_addReview).setVisible(false);
            popup.getMenu().findItem(R.id.menu_playNext).getSubMenu()      // hide "Add Review" option of "Play Next"
                .findItem(R.id.menu_addReview_next).setVisible(false);
        }



        // The listener is attached right after show() on the same thread, so it is in place before
        // any menu click can be dispatched.
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Account types 7 and 0 get an upgrade toast and every menu action, the
                // introduction included, is refused by returning false.
                int userType = app.appComponent.getAccountType();
                if (userType == 7 || userType == 0) {
                    Toast.makeText(getContext(),
                               "Please upgrade your account to " + menuItem.getTitle(),
                        Toast.LENGTH_SHORT)
                         .show();
                    return false;
                }
                switch (menuItem.getItemId()) {
                    // Each queue item maps to a track name; the review items map to the
                    // "Vocabulary" track, and every "_next" id inserts after the current lesson
                    // instead of appending.
                    case R.id.introduction:
                        showIntroduction(lesson.getTitle(), lesson.getIntroduction());
                        return true;
                    case R.id.menu_addLesson:
                        addToQueue("Lesson", lesson);
                        return true;
                    case R.id.menu_addLesson_next:
                        addToQueueNext("Lesson", lesson);
                        return true;
                    case R.id.menu_addVideo:
                        addToQueue("Video", lesson);
                        return true;
                    case R.id.menu_addVideo_next:
                        addToQueueNext("Video", lesson);
                        return true;
                    case R.id.menu_addDialogue:
                        addToQueue("Dialogue", lesson);
                        return true;
                    case R.id.menu_addDialogue_next:
                        addToQueueNext("Dialogue", lesson);
                        return true;
                    case R.id.menu_addReview:
                        addToQueue("Vocabulary", lesson);
                        return true;
                    case R.id.menu_addReview_next:
                        addToQueueNext("Vocabulary", lesson);
                        return true;
                    // Signed-in or guest users of account types 5, 10 or 1 go on to the storage
                    // permission check and then the download dialog; other types are sent to
                    // MainActivity's upgrade flow, and everyone else to its storage permission
                    // request.
                    case R.id.menu_download:
                        if (app.appComponent.isSignedInOrGuest()) {
                            if (app.appComponent.getAccountType() != 5
                                    && app.appComponent.getAccountType() != 10
                                    && app.appComponent.getAccountType() != 1) {
                                ((MainActivity) context).checkPermissionsThenUpgrade();
                            } else {
                                requestDownloadPermission();
                            }
                        } else
                            ((MainActivity) context).requestStoragePermission();
                        return true;
                    case R.id.menu_bookmark:
                        // The lesson id goes to the API, its V3_id to the local database lookup.
                        if (lesson.getBookmark() == 0)
                            updateLessonStatus(lesson.getId(), lesson.getV3_id(), "Bookmark", position);
                        else
                            updateLessonStatus(lesson.getId(), lesson.getV3_id(), "Removed", position);
                        return true;
                    // Same pattern as bookmarking: a studied flag of 0 marks the lesson studied,
                    // otherwise unstudied.
                    case R.id.menu_studied:
                        if (lesson.getStudied() == 0)
                            updateLessonStatus(lesson.getId(), lesson.getV3_id(), "Studied", position);
                        else
                            updateLessonStatus(lesson.getId(), lesson.getV3_id(), "Unstudied", position);
                        return true;
                    // Unknown items are still reported as handled.
                    default:
                        return true;
                }
            }
        });
    }

    /**
     * Touching the search field opens the filter bottom sheet instead of typing; only ACTION_UP
     * opens it and is consumed, and the sheet is given this fragment.
     */
    TextView.OnTouchListener touchListener = new TextView.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                LessonFilterBottomSheetFragment searchBottomSheet = new LessonFilterBottomSheetFragment();
                searchBottomSheet.setLessonsFragment(LessonsScreenFragment.this);
                searchBottomSheet.show(getActivity().getSupportFragmentManager(), "LessonFilter");
                return true;
            }
            return false;

        }
    };

    /**
     * Switches items to the long layout. It does nothing while no adapter or the error adapter is
     * attached; otherwise it saves the layout preference first, because createLayoutManager
     * derives its span count from it, then reattaches the adapter so every item rebinds with the
     * new layout.
     */
    private void applyLongLayout() {
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter() instanceof ElementErrorAdapter)
            return;

        UserPreferences.setLessonLayout(R.layout.item_lesson2_long);
        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Mirror of applyLongLayout for the short item_lesson2 layout, with the same early return.
     */
    private void applyShortLayout() {
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter() instanceof ElementErrorAdapter)
            return;

        UserPreferences.setLessonLayout(R.layout.item_lesson2);
        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.getAdapter().notifyDataSetChanged();
    }




    /**
     * Inserts the chosen track of a lesson right after the currently playing queue entry. The
     * entry added is the clone with its track set, so the list item passed in keeps its own track
     * field.
     */
    private void addToQueueNext(String material, LibraryLesson lesson) {
        try {
            LibraryLesson tempLesson = lesson.clone();
            // An unrecognised material leaves the track as cloned.
            switch (material) {
                case "Video":
                   tempLesson.setQueueTrackToPlay("Video");
                   break;
                case "Lesson":
                   tempLesson.setQueueTrackToPlay("Lesson");
                   break;
                case "Dialogue":
                   tempLesson.setQueueTrackToPlay("Dialogue");
                   break;
                case "Vocabulary":
                   tempLesson.setQueueTrackToPlay("Vocabulary");
                   break;
            }
            // if queue isn't null, find current playing lesson in queue, and insert library lesson after it
            if (app.getQueue() != null) {
                // Finds the queue entry whose V3 id and track both match the current lesson. With
                // queue [A Lesson, B Video, C Dialogue] and B Video playing at index 1, the new
                // entry goes to index 2; if no entry matches, nothing is inserted.
                for (int ii = 0; ii < app.getQueue().size(); ii++) {
                    LibraryLesson item = app.getQueue().get(ii);
                    // if queue contains selected lesson and track, and selected lesson version not already in queue, then insert selected lesson version after current playing lesson
                    if(     item.getV3_id().equals(app.getCurrentLesson().getV3_id()) &&
                            item.getQueueTrackToPlay().equals(app.getCurrentLesson().getQueueTrackToPlay())
                    ) {
                        Gson gson = new Gson();
                        // determine if queue already has the the same lesson with same audio track
                        boolean lessonExistInQueue = false;
                        // A lesson counts as already queued only when both V3 id and track match,
                        // so the same lesson can sit in the queue once per track.
                        for (LibraryLesson lessonToCheck : app.getQueue()) {
                            if (    lessonToCheck.getV3_id().equals(tempLesson.getV3_id()) &&
                                    lessonToCheck.getQueueTrackToPlay().equals(tempLesson.getQueueTrackToPlay())
                            ){
                                lessonExistInQueue = true;
                            }
                        }
                        // add temp lesson to Queue if it doesn't exist already
                        if(!lessonExistInQueue) {
                            int userType = app.appComponent.getAccountType();
                            // forbid Non Paid user to add pre-Queue non-free Lessons
                            if (tempLesson.getFree() != 0 || !(userType == 7 || userType == 0)) {
                                app.getQueue().add(ii + 1, tempLesson);
                            }
                        }
                        // Stops after the first matching entry, so at most one insertion happens
                        // per call.
                        break;
                    }
                }
            }
        } catch (CloneNotSupportedException e) { e.printStackTrace(); }
    }

    /**
     * Appends the chosen track of a lesson to the end of the queue, with the same track mapping,
     * duplicate check and account rule as addToQueueNext; without a queue it returns without
     * adding.
     */
    private void addToQueue(String material, LibraryLesson lesson) {
        try {
            LibraryLesson tempLesson = lesson.clone();
            switch (material) {
                case "Lesson" :
                    tempLesson.setQueueTrackToPlay("Lesson");
                   break;
                case "Video":
                    tempLesson.setQueueTrackToPlay("Video");
                    break;
                case "Dialogue" :
                    tempLesson.setQueueTrackToPlay("Dialogue");
                   break;
                case "Vocabulary":
                   tempLesson.setQueueTrackToPlay("Vocabulary");
                   break;
            }
            // quit method if queue is null
            if (app.getQueue() == null) {
                return;
            }
            else {
                Gson gson = new Gson();
                // determine if queue already has the the same lesson with same audio track
                boolean lessonExistInQueue = false;
                for (LibraryLesson lessonToCheck : app.getQueue()) {
                    if (    lessonToCheck.getV3_id().equals(tempLesson.getV3_id()) &&
                            lessonToCheck.getQueueTrackToPlay().equals(tempLesson.getQueueTrackToPlay())
                    ) {
                        lessonExistInQueue = true;
                    }
                }
                // add temp lesson to Queue if it doesn't exist already
                if(!lessonExistInQueue) {
                    int userType = app.appComponent.getAccountType();
                    // forbid Non Paid user to add pre-Queue non-free Lessons
                    if (tempLesson.getFree() != 0 || !(userType == 7 || userType == 0)) {
                        app.getQueue().add(tempLesson);
                    }
                }
            }
        } catch (CloneNotSupportedException e) { e.printStackTrace(); }
    }

    /**
     * Changes bookmark or studied state in two steps. If a local database row exists for v3_id,
     * the first such row and the list item are updated at once and a snackbar confirms; then the
     * API is called with the lesson id, and a successful response makes applyStatusChange set the
     * flag again and refresh the adapter.
     */
    private void updateLessonStatus(String id, String v3_id, String actionString, int position) {
        LessonDetailDBDao lessonDetailDBDao = app.getDaoSession().getLessonDetailDBDao();

        List<LessonDetailDB> lessons_local =
           lessonDetailDBDao.queryBuilder()
           .where(LessonDetailDBDao.Properties.V3_id.eq(v3_id))
           .list();
        // With no local row the database and list item are left as they are, but the API call
        // below still runs.
        if (lessons_local.size() > 0) {
            LessonDetailDB lesson = lessons_local.get(0);

            switch (actionString) {
                case "Bookmark": {
                    Snackbar.make(contentView, "BookedMarked", -1).show();
                    lesson.setBookmarked(1);
                    adapter.getLessons().get(position).setBookmark(1);
                    break;
                }
                case "Removed": {
                    Snackbar.make(contentView, "Removed BookedMark", -1).show();
                    lesson.setBookmarked(0);
                    adapter.getLessons().get(position).setBookmark(0);
                    break;
                }
                case "Studied": {
                    Snackbar.make(contentView, "Marked as Studied", -1).show();
                    lesson.setStudied(1);
                    adapter.getLessons().get(position).setStudied(1);
                    break;
                }
                case "Unstudied": {
                    Snackbar.make(contentView, "Marked as Unstudied", -1).show();
                    lesson.setStudied(0);
                    adapter.getLessons().get(position).setStudied(0);
                    break;
                }
            }

            // Persists the changed flag of the local row; the adapter is not notified here, so the
            // visible item changes after applyStatusChange.
            lessonDetailDBDao.update(lesson);
        }

        // "Bookmark" and "Removed" call bookmarkunbookmarklesson with true and false, "Studied"
        // calls studiedunstudied with true, and any other action falls through to studiedunstudied
        // with false.
        ChinesePodAPIController controller = new ChinesePodAPIController<>();
        Observable<? extends Response<?>> call =
            (actionString == "Bookmark")
            ? controller.getCP().bookmarkunbookmarklesson(id, true)
            : (actionString == "Removed")
              ? controller.getCP().bookmarkunbookmarklesson(id, false)
              : (actionString == "Studied")
                ? controller.getCP().studiedunstudied(id, true)
                : controller.getCP().studiedunstudied(id, false);

        // The request runs on the IO scheduler and its result is handled on the main thread;
        // keeping it in subscriptions lets onDestroy dispose it.
        subscriptions.add(
                call.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            r -> applyStatusChange(actionString, position, r),
                            this::onStatusError
                    ));
    }

    /**
     * Local counterpart of loadLessons. With all filters empty it defers to loadLocalLessons;
     * otherwise LessonFilter narrows the rows, repeats are dropped and showOfflineLessons renders
     * them. An empty database shows the "No Local Materials" view.
     */
    private void loadLocalLessonsFiltered(LessonFilterItems filters) {

        List<LessonDetailDB> localLessons = app.getDaoSession().getLessonDetailDBDao().loadAll();

        if (localLessons.size() > 0) {

            if (    !filters.isBookmarked() &&
                    !filters.isFree() &&
                    !filters.isStudied() &&
                    !filters.isUnStudied() &&
                    !filters.isVideo() &&
                    (
                        filters.getSearchKeywords() == null ||
                        filters.getSearchKeywords().size() == 0
                    ) &&
                    (
                        filters.getLevelList() == null     ||
                        filters.getLevelList().size() == 0
                    ) &&
                    (
                        filters.getShowList()  == null     ||
                        filters.getShowList().size() == 0
                    )
            ) {

                loadLocalLessons();
            }

            else {
                // No scheduler is set on this chain, so filtering, distinct and showOfflineLessons
                // all run synchronously on the calling thread; distinct() judges repeats by
                // LessonDetailDB equality.
                List<LessonDetailDB> filteredElements = LessonFilter.filterLessons(context, localLessons, filters);

                subscriptions.add(
                        Observable.fromIterable(filteredElements).distinct().toList()
                                .map(e -> e)
                                .subscribe(this::showOfflineLessons, this::onOfflineError)
                );
            }
        }
        else {
            // The error adapter gets a plain vertical list manager; applyLongLayout,
            // applyShortLayout and onConfigurationChanged all leave it in place.
            WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(
                    context, LinearLayoutManager.VERTICAL, false);

            recyclerView.setLayoutManager(wrapContentLinearLayoutManager);
            recyclerView.setAdapter(new ElementErrorAdapter(context, "No Local Materials", -1));

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Converts a page number to the API offset at 16 lessons per page: page 1 gives 0, page 3
     * gives 32, and 0 or negative pages are clamped to 0.
     */
    private int pageOffset(int page) {
        return Math.max(0, page - 1) * 16;
    }

    /**
     * Signed-in or guest users get main_menu, which carries the layout toggle and the offline
     * switch; everyone else gets about_menu. Those two items are looked up only in the main_menu
     * branch.
     */
    private void setupToolbar() {

        if (app.appComponent.isSignedInOrGuest()) {
            toolbar.inflateMenu(R.menu.main_menu);
        } else {
            toolbar.inflateMenu(R.menu.about_menu);
        }

        toolbar.setTitle("");
        toolbar.setSubtitle("");

        // The overflow button is drawn from the Google Material icon font, tinted red at 24dp.
        IconicsDrawable overflow = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_menu)
                .color(getResources().getColor(R.color.red))
                .sizeDp(24);

        toolbar.setOverflowIcon(overflow);

        toolbar.setOnMenuItemClickListener(toolbarListener);

        // Resets the saved layout to short on every view creation, matching the tile icon set
        // below.
        UserPreferences.setLessonLayout(R.layout.item_lesson2);

        if (app.appComponent.isSignedInOrGuest()) {
            toolbar.getMenu().findItem(R.id.listView_change).setIcon(R.drawable.b_view_tile_01);
            toolbar.getMenu().findItem(R.id.offline_mode)   .setChecked(offlineMode);
        }
    }

    /**
     * Runs on the main thread after the API call. Only a successful HTTP status sets the flag and
     * refreshes the adapter; a failed response leaves whatever updateLessonStatus already set
     * locally.
     */
    private void applyStatusChange(String actionString, int position, Response<?> r) throws Exception {
        if (r.isSuccessful()) {
            switch (actionString) {
                case "Bookmark": {
                    adapter.getLessons().get(position).setBookmark(1);
                    break;
                }
                case "Removed": {
                    adapter.getLessons().get(position).setBookmark(0);
                    break;
                }
                case "Studied": {
                    adapter.getLessons().get(position).setStudied(1);
                    break;
                }
                case "Unstudied": {
                    adapter.getLessons().get(position).setStudied(0);
                    break;
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Errors are only logged; local database and list changes already made stay in place.
     */
    private void onStatusError(Throwable throwable) throws Exception {
        Log.d(tag, "changeStatus: ", throwable);
    }

    /**
     * Used by the filter step of loadLessons to drop lessons whose id is null.
     */
    private static boolean isValidLesson(LibraryLesson lesson) throws Exception {
        return lesson.getId() != null;
    }

    /**
     * Called on the main thread for each lesson as it arrives; the adapter is notified only once
     * the stream completes, in showLessons.
     */
    private void addLoadedLesson(LibraryLesson lesson) throws Exception {
        lessons.add(lesson);

        Log.d("GetLessons",
                "after added:   lessons.size(): " +
                     lessons.size()               +
                     "lesson name:    "           +
                     lesson.getTitle());
    }

    /**
     * Hides the progress bar; showLessons is not called on error, so the list keeps what it showed
     * before.
     */
    private void onLessonsError(Throwable err) throws Exception {
        progressBar.setVisibility(View.GONE);

       LoggerKt.printLog(new Exception(err), Log.ERROR, "", "");
    }

    /**
     * Completion handler of loadLessons. Page 1 with results builds a new adapter and layout
     * manager; later pages only notify the existing adapter, since addLoadedLesson appended to the
     * list it was built with; no collected lessons shows the "No Suitable Materials" view.
     */
    private void showLessons() throws Exception {
        if (lessons.size() > 0 && page == 1) {
            adapter = new LessonAdapter2(context, lessons, itemListener);
            layoutManager = createLayoutManager();
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // Keeps no views of type 0 in the recycled view pool, so item views of that type are
            // not handed back out from it.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }
        // scrolling in the recycleView, continuing add items to the list
        else if (lessons.size() > 0 && page > 1) {
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }
        // no materials fit filters, show no suitable materials view
        else {
            WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(
                    context, LinearLayoutManager.VERTICAL, false);

            recyclerView.setLayoutManager(wrapContentLinearLayoutManager);
            recyclerView.setAdapter(new ElementErrorAdapter(context, "No Suitable Materials", -1));

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the rows chosen by loadLocalLessonsFiltered, keeping only those with at least one
     * downloaded review, dialogue, lesson or video path. An empty input shows "No Match
     * Materials"; rows that exist but all lack paths give an empty adapter rather than the error
     * view.
     */
    private void showOfflineLessons(List<LessonDetailDB> list) throws Exception {
        if (list.size() > 0) {
            if (lessons != null) {
                lessons.clear();
                try {
                    // The list can exist before any adapter does, for example after loadLessons
                    // created it for page 1 and no page completed, so a null adapter is tolerated
                    // here.
                    adapter.notifyDataSetChanged();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            } else {
                lessons = new ArrayList<>();
            }

            for (LessonDetailDB lesson : list) {
                if (    lesson.getReviewPath()  != null ||
                        lesson.getDialoguePath()!= null ||
                        lesson.getLessonPath()  != null ||
                        lesson.getVideoPath()   != null
                )
                    lessons.add(new LibraryLesson(lesson));
            }

            adapter = new LessonAdapter2(context, lessons, itemListener);
            adapter.notifyDataSetChanged();

            layoutManager = createLayoutManager();
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);

        } else {
            WrapContentLinearLayoutManager wrapContentLinearLayoutManager= new WrapContentLinearLayoutManager(
                    context, LinearLayoutManager.VERTICAL, false);

            recyclerView.setLayoutManager(wrapContentLinearLayoutManager);
            recyclerView.setAdapter(new ElementErrorAdapter(context, "No Match Materials", -1));

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Filtering errors are only logged, and the list keeps its previous contents.
     */
    private void onOfflineError(Throwable err) throws Exception {
        Log.d(tag, "getOfflineLessonsWithFilter: " + err);
    }

    /**
     * Handles toolbar items. Returns true for handled items, false for unknown ids and for the
     * offline switch when the account type refuses it.
     */
    private boolean onToolbarItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.listView_change:
                // tileView flips even when applyLongLayout or applyShortLayout returned early
                // because no adapter or the error adapter was attached.
                if (tileView) {
                    toolbar.getMenu().findItem(R.id.listView_change).setIcon(R.drawable.b_view_list_01);
                    applyLongLayout();
                    tileView = !tileView;
                } else {
                    toolbar.getMenu().findItem(R.id.listView_change).setIcon(R.drawable.b_view_tile_01);
                    applyShortLayout();
                    tileView = !tileView;
                }
                return true;

            case R.id.login_signup:
                NavigationKt.openAccountDefault(context);
                return true;

            case R.id.help_feedback:
                NavigationKt.openHelp(context);
                return true;

            // Account types 7 and 0 cannot switch modes. Otherwise the new setting is the inverse
            // of the item's current checked state; it is saved, applied through setOfflineMode,
            // and broadcast, and this fragment also receives that event and reloads again through
            // onEventMainThread.
            case R.id.offline_mode:

                int accountType = app.appComponent.getAccountType();

                if (    accountType == 7 ||
                        accountType == 0
                ) {
                    Toast.makeText(getContext(),
                                   "Please upgrade your account to change mode",
                        Toast.LENGTH_SHORT)
                         .show();
                    return false;
                }

                Log.d("offline", "offline clicked   :   " + item.isChecked());

                // The menu item's check mark is not flipped by the click itself; setOfflineMode
                // sets it from the saved value.
                app.appComponent.setDownloadedOnly(!item.isChecked());
                app.appComponent.saveChanges();
                Log.d("offline",
                        "preference offline after clicking :   " +
                                                                 app.appComponent.isDownloadedOnly());

                setOfflineMode(app.appComponent.isDownloadedOnly());

                postOfflineEvent(new OfflineEvent(app.appComponent.isDownloadedOnly()));

                return true;

            case R.id.about:
                NavigationKt.openAbout(context);
                return true;

            case R.id.setting:
                NavigationKt.openPreferences(context);
                return true;
        }
        return false;
    }

    /**
     * Callbacks for permissionHelper, typed to return kotlin Unit; each returns null after doing
     * its work. The Retry pair serves onChangePermissionClick, the others
     * requestDownloadPermission.
     */
    private Unit onPermissionDenied() {
        showPermissionSnackbar();
        return null;
    }

    private Unit onPermissionRationale() {
        showPermissionDialog();
        return null;
    }

    private Unit onPermissionGranted() {
        showDownloadDialog();
        return null;
    }

    /**
     * Action of the permission snackbar; opens the app's system settings page.
     */
    private void openAppSettings(View view) {
        NavigationKt.openAppSettings(context);
    }

    private Unit onPermissionDeniedRetry() {
        showPermissionSnackbar();
        return null;
    }

    private Unit onPermissionGrantedRetry() {
        showDownloadDialog();
        return null;
    }

    /**
     * Positive button of the rationale dialog; asks for write storage again with the same request
     * code 15 used by requestDownloadPermission.
     */
    private void onChangePermissionClick(DialogInterface dialogInterface, int i) {
        permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            15,
            this::onPermissionDeniedRetry,
            this::onPermissionGrantedRetry);
    }

    /**
     * Online, paging starts over as on the first load (page 1, loading) and is attached, and page
     * 1 is requested with the shared filters. Downloaded-only mode detaches paging and shows local
     * lessons.
     */
    private void refreshLessons() {
        if (!app.appComponent.isDownloadedOnly()) {
            page = 1;
            loading = true;
            recyclerView.setOnScrollListener(scrollListener);
            loadLessons(AppCache.lessonFilters, page);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setOnScrollListener(null);
            loadLocalLessons();
        }
    }

    /**
     * Shows every stored lesson that has sources or a non-empty public MP3, building a fresh
     * adapter and layout. An empty database, or no row passing that test, shows "No Local
     * Materials". This test differs from the path check in showOfflineLessons.
     */
    private void loadLocalLessons() {

        progressBar.setVisibility(View.VISIBLE);

        List<LessonDetailDB> lesson_list = app.getDaoSession().getLessonDetailDBDao().loadAll();

        if (lesson_list.size() > 0) {
            // Same guard as in showOfflineLessons: the list may exist while the adapter is still
            // null.
            if (lessons != null) {
                lessons.clear();
                try {
                    adapter.notifyDataSetChanged();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            } else {
                lessons = new ArrayList<>();
            }

            for (LessonDetailDB lesson : lesson_list)
                if (lesson.getSources() != null || (lesson.getMp3_public() != null && !lesson.getMp3_public().equals("")))
                    lessons.add(new LibraryLesson(lesson));

            if (lessons.size() == 0) {
                WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(
                    context, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(wrapContentLinearLayoutManager);
                recyclerView.setAdapter(new ElementErrorAdapter(context, "No Local Materials", -1));

                progressBar.setVisibility(View.GONE);
            }
            else {
                adapter = new LessonAdapter2(context, lessons, itemListener);
                adapter.notifyDataSetChanged();

                layoutManager = createLayoutManager();
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                recyclerView.setAdapter(adapter);

                progressBar.setVisibility(View.GONE);
            }
        } else {
            WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(
                context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(wrapContentLinearLayoutManager);
            recyclerView.setAdapter(new ElementErrorAdapter(context, "No Local Materials", -1));

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Infinite scroll for online mode. The next page is requested from the scroll position, and
     * loading blocks further requests until the item count grows past previousTotal.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView x, int y, int z) {
            super.onScrolled(x, y, z);

            try {
                visibleItemCount = x.getChildCount();
                // These two reads feed the names swapped: the item count goes into
                // firstVisibleItem and the first visible position into lastVisibleItem.
                firstVisibleItem = layoutManager.getItemCount();
                lastVisibleItem  = layoutManager.findFirstVisibleItemPosition();

                // firstVisibleItem holds the item count and lastVisibleItem the first visible
                // position. For example, with previousTotal 0, 16 items end the loading state.
                if (loading) {
                    // The loading process is definitely complete
                    if (firstVisibleItem > previousTotal) {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        previousTotal = firstVisibleItem;
                    }
                }

                // With 32 items, 8 attached children and first visible position 20, 32 - 8 = 24 is
                // at most 20 + 5 = 25, so page 3 is requested.
                if (!loading && (firstVisibleItem - visibleItemCount) <= (lastVisibleItem + visibleThreshold)) {
                    // page is raised before the request; loadLessons also stores it, and for pages
                    // above 1 it keeps the list and previousTotal so results append.
                    page++;
                    loadLessons(AppCache.lessonFilters, page);
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Span count comes from the current screen width in dp and whether the saved layout is the
     * short one; the returned WrapContentGridLayoutManager is used through the LinearLayoutManager
     * type.
     */
    private LinearLayoutManager createLayoutManager() {
        boolean shortLayout = UserPreferences.getLessonLayout() != R.layout.item_lesson2_long;
        int spanCount = WrapContentGridLayoutManager.spanCountFor(getResources().getConfiguration().screenWidthDp, shortLayout);
        return new WrapContentGridLayoutManager(context, spanCount);
    }

    /**
     * Opens the download dialog for selectedLesson, passing it the network monitor and app; it
     * does nothing when no lesson menu was opened yet.
     */
    private void showDownloadDialog() {
        if (selectedLesson != null) {
            downloadDialog = DownloadDialog.newInstance();
            downloadDialog.setNetworkInteractor(networkMonitor);
            downloadDialog.setApp(app);
            downloadDialog.setSelectedLesson(selectedLesson);

            if (!downloadDialog.isAdded()) {
                getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(downloadDialog, "download_dialogue")
                    .commit();
            }
        }
    }

    /**
     * Storage permission flow for downloads: denial shows the snackbar, a rationale case shows the
     * explanation dialog, and a grant opens the download dialog.
     */
    private void requestDownloadPermission() {
        permissionHelper.checkAndRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            15,
            this::onPermissionDenied,
            this::onPermissionRationale,
            this::onPermissionGranted);
    }

    /**
     * The "Change" action leads to the app's system settings.
     */
    private void showPermissionSnackbar() {
        Snackbar snackbar = Snackbar.make(
                contentView,
                "Missing Permission",
                -1)
            .setAction("Change", this::openAppSettings);
        snackbar.show();
    }

    /**
     * Builds the introduction dialog in code: a bold 18sp title over the introduction, which is
     * parsed as HTML with LinkMovementMethod so its links can be tapped.
     */
    private void showIntroduction(String title, String intro) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout introduction = new LinearLayout(context);
        introduction.setOrientation(LinearLayout.VERTICAL);
        introduction.setPadding(10, 10, 10, 10);
        introduction.setLayoutParams(params);

        TextView tv_title = new TextView(context);
        tv_title.setId(R.id.introduction_title);

        TextView tv_introduction = new TextView(context);
        tv_introduction.setId(R.id.introduction_intro);
        tv_introduction.setLayoutParams(params);
        tv_introduction.setPadding(15, 15, 15, 15);
        tv_introduction.setLinksClickable(true);
        tv_introduction.setText(Html.fromHtml(intro));
        tv_introduction.setMovementMethod(LinkMovementMethod.getInstance());

        tv_title.setLayoutParams(params);
        tv_title.setText(title);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv_title.setTypeface(Typeface.DEFAULT_BOLD);
        tv_title.setPadding(15, 10, 15, 10);

        introduction.addView(tv_title);
        introduction.addView(tv_introduction);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(introduction).show();
    }

    /**
     * Rationale dialog; "Got it" only closes it, and "Change Permission" asks again through
     * onChangePermissionClick.
     */
    @SuppressLint("NewApi")
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Downloads");
        builder.setMessage(getResources().getString(R.string.write_permission_rationale));
        builder.setNegativeButton("Got it", null);
        builder.setPositiveButton("Change Permission", this::onChangePermissionClick);
        builder.show();
    }

    /**
     * Requests one page of online lessons for the given filters, or filters local lessons when
     * offlineMode is on. Bookmarked, studied or unstudied and free become access values, levels
     * become lower-case titles, keywords join with spaces, and video and shows go as their own
     * parameters. For example, bookmarked, unstudied and free on page 2 sends access ["saved",
     * "unstudied", "free"] with offset 16.
     */
    public void loadLessons(LessonFilterItems lessonFilterItems, int pages) {

        this.page = pages;
        progressBar.setVisibility(View.VISIBLE);

        //prepare parameters to be sent to API Call
        List<String> access_filter = new ArrayList<>();
        List<String> level_filter  = new ArrayList<>();
        ChinesePodAPIController controller = new ChinesePodAPIController<>();

        String favorite = (lessonFilterItems.isBookmarked()) ? "saved"  : "";
        String studied  = (lessonFilterItems.isStudied() )   ? "studied": "";
        // Studied takes priority over unstudied, so at most one of the two is sent.
        if(studied.isEmpty())
            studied     = (lessonFilterItems.isUnStudied() ) ? "unstudied" : "";

        String video    = (lessonFilterItems.isVideo()   )   ? "video"  : "";
        String free     = (lessonFilterItems.isFree()    )   ? "free"   : "";

        List<Level> level_list = (lessonFilterItems.getLevelList() != null && lessonFilterItems.getLevelList().size() > 0)
                ? lessonFilterItems.getLevelList()
                : new ArrayList<>();

        boolean shows_exist    = (lessonFilterItems.getShowList() != null && lessonFilterItems.getShowList().size() > 0);
        boolean seachkey_exist = (lessonFilterItems.getSearchKeywords() != null && lessonFilterItems.getSearchKeywords().size() > 0);

        //Constructing parameters from the parameters above
        if(!favorite.isEmpty())      access_filter.add(favorite);
        if(!studied.isEmpty())       access_filter.add(studied);
        if(!free.isEmpty())          access_filter.add(free);

        for(Level level : level_list)
            level_filter.add(level.getTitleString().toLowerCase());

        List<Observable<LessonByResponse>> lst = new ArrayList<>();


        // load Local Lessons if API calls are turned off
        if (offlineMode) {

            loadLocalLessonsFiltered(lessonFilterItems);

            return;

        } else {
            String query = (seachkey_exist)
                ? TextUtils.join(" ", lessonFilterItems.getSearchKeywords()).trim() : "";

            List<String> shows = (shows_exist)
                ? new ArrayList(lessonFilterItems.getShowList()) : new ArrayList<String>();

            // Only one request is built, so the merge below carries a single response stream.
            lst.add(controller.getCP().searchLessons(query,
                                                     pageOffset(pages),
                                                     level_filter,
                                                     access_filter,
                                                     video,
                                                     shows));
        }


        // first page starts a new list
        if (page == 1) {
            // Page 1 disposes the previous request and starts a new list; the old adapter keeps
            // showing its list until showLessons installs a new adapter.
            if (lessonsRequest != null) subscriptions.remove(lessonsRequest);
            lessons = new ArrayList<>();
            previousTotal = 0;
        }

        //Sending queries to server
        subscriptions.add(lessonsRequest =
                Observable.merge(lst)
                        .flatMap(
                            new Function<LessonByResponse, ObservableSource<LibraryLesson>>() {
                                @Override
                                public ObservableSource<LibraryLesson> apply(LessonByResponse byResponse)
                                        throws Exception
                                {
                                    return Observable.fromIterable(byResponse.getLessons());
                                }
                            })
                        .distinct(
                            new Function<LibraryLesson, String>() {
                                @Override
                                public String apply(LibraryLesson lesson) throws Exception {
                                    return lesson.getId();
                                }
                            })
                        .filter(
                                lesson -> isValidLesson(lesson))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::addLoadedLesson,
                                this::onLessonsError,
                                this::showLessons
                        ));

    }

    /**
     * Keeps the context for every later UI and navigation call.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The offline image toggles downloaded-only mode with the same account rule as the toolbar
     * item, but flips the saved value directly instead of reading a check mark; the change is
     * saved, applied and broadcast.
     */
    @OnClick({R.id.img_offline})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_offline: {
                int accountType = app.appComponent.getAccountType();
                if (    accountType == 7 ||
                        accountType == 0
                ) {
                    Toast.makeText(getContext(),
                                   "Please upgrade your account to change mode",
                        Toast.LENGTH_SHORT)
                        .show();
                    return;
                }


                app.appComponent.setDownloadedOnly(  !app.appComponent.isDownloadedOnly()  );
                app.appComponent.saveChanges();


                setOfflineMode(app.appComponent.isDownloadedOnly());

                postOfflineEvent(new OfflineEvent(app.appComponent.isDownloadedOnly()));
                break;
            }
        }
    }

    /**
     * Rebuilds the grid for the new screen width, but only while the lesson adapter is attached,
     * so the error view keeps its plain list manager.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            if (recyclerView != null && adapter != null && recyclerView.getAdapter() == adapter) {

                // Layout shaping
                layoutManager = createLayoutManager();
                recyclerView.setLayoutManager(layoutManager);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only inflates; view binding, toolbar setup and the first load happen in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedIntsanceState)
    {
        super.onCreateView(
                inflater,
                parent,
                savedIntsanceState);

        return inflater.inflate(R.layout.fragment_lessons_screen, parent, false);
    }

    /**
     * Unregisters from EventBus and disposes all subscriptions; a CompositeDisposable that is
     * disposed also disposes anything added to it later.
     */
    @Override
    public void onDestroy() {

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);

        if (subscriptions != null && !subscriptions.isDisposed()) subscriptions.dispose();

        super.onDestroy();
    }

    /**
     * EventBus delivers OfflineEvent here on the main thread, including events this fragment
     * posted itself; the mode is applied and the list reloaded for it.
     */
    public void onEventMainThread(OfflineEvent event) {

        this.setOfflineMode(event.isOffline());

        refreshLessons();
    }

    @Override
    public void onResume() {
        // Reset only in downloaded-only mode, where paging is detached. Online, the loaded pages
        // stay and paging continues from the current page.
        if (app.appComponent.isDownloadedOnly()) page = 1;

        super.onResume();

        // Registration is checked first so repeated resumes do not register the same subscriber
        // twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Re-applies the saved mode on every resume; in downloaded-only mode this reloads local
        // lessons.
        this.setOfflineMode(app.appComponent.isDownloadedOnly());
    }

    /**
     * Order matters: views must be bound before any of them is touched, the toolbar menu must
     * exist before its items are looked up, and the shared filters must exist before
     * refreshLessons passes them to loadLessons.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(
                this,
                view);

        // Layout shaping
        LayoutHelper.applyLayout(view);

        et_search.setOnTouchListener(touchListener);

        //Network Monitor
        networkMonitor = new ConnectivityInteractor(context);
        Log.d("network", networkMonitor.getNetworkTypeName());
        Log.d("network", "networkMonitor.getCurrentState().getState()   :" + networkMonitor.getNetworkState().getState());
        Log.d("network", "networkMonitor.getCurrentState().isFast()     :" + networkMonitor.getNetworkState().isFast());
        Log.d("network", "networkMonitor.getCurrentState().isAvailable()    :" + networkMonitor.getNetworkState().isAvailable());

        // Toolbar;
        setupToolbar();

        if (AppCache.lessonFilters == null)
            AppCache.lessonFilters = new LessonFilterItems();

        refreshLessons();
    }

    /**
     * Posts to the default EventBus, so every registered subscriber receives it, this fragment
     * included.
     */
    public void postOfflineEvent(OfflineEvent event) {

        EventBus.getDefault().post(event);

    }

    /**
     * Stores the mode and syncs the toolbar check mark; findItem returns null when about_menu was
     * inflated, hence the caught NullPointerException. Online attaches the paging scroll listener,
     * offline detaches it and loads local lessons at once.
     */
    public void setOfflineMode(boolean isOffline) {
        this.offlineMode = isOffline;

        try {
            toolbar.getMenu().findItem(R.id.offline_mode)
                            .setChecked(offlineMode);
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        if (!isOffline) {
            img_offline.setImageDrawable(getResources().getDrawable(R.drawable.i_online));

            recyclerView.setOnScrollListener(scrollListener);
        }
        else {
            img_offline.setImageDrawable(getResources().getDrawable(R.drawable.i_offline));

            recyclerView.setOnScrollListener(null);

            loadLocalLessons();
        }
    }
}
