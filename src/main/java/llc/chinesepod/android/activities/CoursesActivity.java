/*
 * Shows one course that arrives as JSON in the launching intent: its title, level and HTML
 * introduction, its lessons in a tile or list layout, a save button and a play button. onCreate
 * binds the views, reads the intent and fills the header. It then loads the full course, from the
 * local PlayListDB row when the app is in downloaded-only mode and a row exists, or otherwise from
 * a server request with code 117 whose result arrives in onApiSuccess. Both paths set the course
 * field, call populateLessons and only then enable the save button. Per-lesson actions go through
 * a popup menu. They update local rows and the adapter, send server calls whose handles are
 * disposed in onDestroy, edit the app's shared play queue, or open the download dialog after a
 * storage-permission check.
 */
package llc.chinesepod.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.adapter.LessonAdapter3;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DaoSession;
import llc.chinesepod.android.db.LessonDetailDBDao;
import llc.chinesepod.android.db.PlayListDBDao;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.db.model.PlayListDB;
import llc.chinesepod.android.dialogs.DownloadDialog;
import llc.chinesepod.android.events.UpdateMainActivityEvent;
import llc.chinesepod.android.events.UpdatePlaylistStatusEvent;
import llc.chinesepod.android.fragments.NotifyUpgradeFragment;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.courses.Course;
import llc.chinesepod.android.models.chinesepod.courses.GetCourses;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.AppUtils2;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.utils.SignupViews;
import llc.chinesepod.android.utils.UserPreferences;
import llc.chinesepod.android.widgets.WrapContentGridLayoutManager;

import okhttp3.ResponseBody;

import retrofit2.Response;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import de.greenrobot.event.EventBus;

import kotlin.Unit;

import app.player.LessonPlayer;

import llc.chinesepod.android.widgets.ItemClickListener;

public class CoursesActivity extends BaseActivity {
    /**
     * Log tag made from the runtime class's simple name; addToQueue's error log uses it.
     */
    final String tag = this.getClass().getSimpleName();
    /**
     * Course summary decoded from the intent's "courseData" extra. Its id keys both the local
     * PlayListDB lookup and the server request, and its introduction feeds the intro dialog.
     */
    GetCourses courses;
    /**
     * Full course with lessons and saved flag, set by loadCourseData from the local row or by
     * onApiSuccess from the server. It is null until then, and the save click checks for that.
     */
    Course course;
    @BindView(R.id.contentView)
    CoordinatorLayout contentView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.btn_back)
    AppCompatImageButton btn_back;
    @BindView(R.id.btn_course_save)
    AppCompatImageButton btn_course_save;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_course_title)
    AppCompatTextView tv_course_title;
    @BindView(R.id.tv_course_level)
    AppCompatTextView tv_course_level;
    @BindView(R.id.layout_intro)
    LinearLayout layout_intro;
    @BindView(R.id.tv_course_intro)
    AppCompatTextView tv_course_intro;
    /**
     * Database session taken from the app in onCreate and used for the PlayListDB lookups;
     * updateLessonStatus fetches its own session the same way.
     */
    DaoSession daoSession;
    @BindView(R.id.play_button)
    AppCompatImageButton play_button;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    /**
     * Recreated by each populateLessons call; showListView and showTileView reuse it, and the menu
     * code indexes its getItems() by adapter position.
     */
    LessonAdapter3 lessonAdapter;
    /**
     * Handles of the latest server calls, disposed in onDestroy so their callbacks stop being
     * delivered. Each field holds only the most recent call of its kind.
     */
    private Disposable saveCourseSubscription, unsaveCourseSubscription, lessonStatusSubscription;

    /**
     * Toggle state for the toolbar layout button; it starts true because both load paths set the
     * tile row layout and the tile icon.
     */
    boolean isTileLayout = true;

    /**
     * Download dialog instance, rebuilt each time showDownloadDialog runs.
     */
    private DownloadDialog downloadDialog;
    /**
     * Lesson whose popup menu was opened last; showDownloadDialog reads it once the permission
     * callback returns.
     */
    private LibraryLesson selectedLesson;
    /**
     * Connectivity helper created in onCreate and handed to the download dialog.
     */
    private ConnectivityInteractor interactor;

    /**
     * Blanks the toolbar title and subtitle, because the course title is shown in tv_course_title
     * instead, then makes the toolbar the action bar.
     */
    private void setupToolbar() {
        toolbar.inflateMenu(R.menu.course_menu);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        setSupportActionBar(toolbar);
    }

    private void readCourseFromIntent() {
        // The TypeToken gives Gson the target type; for a non-generic class like GetCourses this
        // is the same as the plain class.
        Type listType = new TypeToken<GetCourses>() {
        }.getType();
        // A missing extra gives null, and Gson returns null for a null string, which leaves
        // courses null.
        String value = getIntent().getStringExtra("courseData");
        Gson gSon = new Gson();
        courses = gSon.fromJson(value, listType);
    }

    /**
     * Fills the header from the intent data and renders the HTML introduction through
     * Html.fromHtml. The save button is disabled here and is enabled again only after a load path
     * has set course.
     */
    private void bindCourseInfo() {
        if (courses != null) {
            tv_course_title.setText(courses.getCourse_title());
            tv_course_level.setText(courses.getLevel());
            String introText = courses.getCourse_introduction();
            tv_course_intro.setText(Html.fromHtml(introText));
            tv_course_intro.setLinksClickable(true);
            btn_course_save.setEnabled(false);
        }
    }

    /**
     * Chooses between the local copy and the server. Example: in downloaded-only mode with a
     * PlayListDB row for course 42, the first row builds course and no network call is made. With
     * no row, or outside that mode, the request is sent and the progress bar stays visible until
     * onApiSuccess, onApiError or onApiFailure hides it.
     */
    private void loadCourseData() {
        try {
            progressBar.setVisibility(View.VISIBLE);
            List<PlayListDB> list = daoSession.getPlayListDBDao()
                    .queryBuilder()
                    .where(PlayListDBDao.Properties.Course_id.eq(courses.getCourse_id()))
                    .list();
            // Both conditions are needed: a local row alone is not used unless the app is in
            // downloaded-only mode.
            if (!list.isEmpty() && app.appComponent.isDownloadedOnly()) {
                // If several rows match the course id, only the first is used.
                PlayListDB playListDB = list.get(0);
                course = new Course(playListDB);

                // Resets the row layout preference to tiles and sets the matching icon, because
                // populateLessons builds its layout manager from that stored preference.
                toolbar.getMenu().findItem(R.id.listView_change).setIcon(R.drawable.b_view_tile_01);
                UserPreferences.setLessonLayoutAlt(R.layout.item_lesson2);

                populateLessons();

                progressBar.setVisibility(View.GONE);
                // A saved value of 0 shows b_bookmark_02 and any other value shows b_bookmark_02c,
                // the same pairing that saveCourse2 and unsaveCourse use.
                if (course.getSaved() == 0)
                    btn_course_save.setImageDrawable(getResources().getDrawable(R.drawable.b_bookmark_02));
                else
                    btn_course_save.setImageDrawable(getResources().getDrawable(R.drawable.b_bookmark_02c));

                btn_course_save.setEnabled(true);
            } else {
                try {
                    // The request goes out with this activity as the callback and code 117, so the
                    // result comes back to this activity's onApiSuccess, onApiError or
                    // onApiFailure.
                    ChinesePodAPIController controller = new ChinesePodAPIController<>();
                    controller.call(
                            this,
                            controller.getCP().viewCourse(courses.getCourse_id()),
                            117
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
                }
            }
        } catch (Exception e) {
            // Any failure in the local lookup or the local path is only printed.
            e.printStackTrace();
        }
    }

    // 117 is the request code of the course details call
    @Override
    public <T> void onApiSuccess(T response, T data, int requestCode) {
        // data is the decoded body, cast to Course. Its id and lesson count are then overwritten
        // from the intent summary, so the save calls and the download dialog use the same id as
        // the local PlayListDB lookup; the count is stored as a string.
        if (requestCode == 117) {
            try {
                TypeToken<Course> listType = new TypeToken<Course>() {
                };
                Type type = listType.getType();
                course = (Course) data;
                course.setCourse_id(courses.getCourse_id());
                course.setCount(String.valueOf(courses.getCount()));

                // Same layout reset, list build and save-button setup as the local path in
                // loadCourseData.
                toolbar.getMenu().findItem(R.id.listView_change).setIcon(R.drawable.b_view_tile_01);
                UserPreferences.setLessonLayoutAlt(R.layout.item_lesson2);
                populateLessons();
                if (course.getSaved() == 0)
                    btn_course_save.setImageDrawable(getResources().getDrawable(R.drawable.b_bookmark_02));
                else
                    btn_course_save.setImageDrawable(getResources().getDrawable(R.drawable.b_bookmark_02c));
                btn_course_save.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                // Any exception here, such as data not being a Course, is printed and logged.
                e.printStackTrace();
                LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
            }
        }
    }

    @Override
    public void onApiError(Throwable response, int requestCode) {
        // Only the progress bar is hidden. course stays null, so the save button stays disabled
        // and the lesson list stays empty.
        if (requestCode == 117) {
            // Course request failed
            try {
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
            }
        }
    }

    @Override
    public void onApiFailure(String response, int requestCode) {
        // Same handling as onApiError, for the string-typed failure callback.
        if (requestCode == 117) {
            // Course request failed
            try {
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
            }
        }
    }

    /**
     * Marks the course saved in two places. If a local PlayListDB row exists, it is updated at
     * once together with the icon, the course flag and a posted UpdatePlaylistStatusEvent. The
     * server call is sent either way and, on success, sets the icon and flag again. With no local
     * row the UI changes only when the server answers; a server error is only logged and the local
     * change stays.
     */
    private void saveCourse2(final int course_id) {
        List<PlayListDB> list = daoSession.getPlayListDBDao()
                .queryBuilder()
                .where(PlayListDBDao.Properties.Course_id.eq(course_id))
                .list();
        if (!list.isEmpty()) {
            PlayListDB playListDB = list.get(0);
            playListDB.setSaved(1);
            daoSession.getPlayListDBDao().update(playListDB);
            btn_course_save.setImageDrawable(getResources().getDrawable(R.drawable.b_bookmark_02c));
            course.setSaved(1);
            postPlaylistStatus(new UpdatePlaylistStatusEvent(course_id, 1));
        }

        ChinesePodAPIController controller = new ChinesePodAPIController<>();
        // The request runs on the IO scheduler and its result is delivered on the main thread,
        // where the views can be touched.
        saveCourseSubscription = controller.getCP().saveCourse(course_id, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody response) throws Exception {
                        btn_course_save.setImageDrawable(getResources().getDrawable(R.drawable.b_bookmark_02c));
                        course.setSaved(1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
    }

    /**
     * Mirror of saveCourse2: it sets saved to 0 locally, posts the event with 0, and sends
     * saveCourse with the flag false.
     */
    private void unsaveCourse(final int course_id) {
        List<PlayListDB> list = daoSession.getPlayListDBDao()
                .queryBuilder()
                .where(PlayListDBDao.Properties.Course_id.eq(course_id))
                .list();

        if (list.size() > 0) {
            PlayListDB playListDB = list.get(0);
            playListDB.setSaved(0);
            daoSession.getPlayListDBDao().update(playListDB);
            btn_course_save.setImageDrawable(getResources().getDrawable(R.drawable.b_bookmark_02));
            course.setSaved(0);
            postPlaylistStatus(new UpdatePlaylistStatusEvent(course_id, 0));
        }

        ChinesePodAPIController controller = new ChinesePodAPIController<>();
        unsaveCourseSubscription = controller.getCP().saveCourse(course_id, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody response) throws Exception {
                        btn_course_save.setImageDrawable(getResources().getDrawable(R.drawable.b_bookmark_02));
                        course.setSaved(0);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerKt.printLog(new Exception(throwable), Log.ERROR, "", "");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
    }

    /**
     * Both branches build the same adapter from course.getLessons() with a layout manager from the
     * stored preference. The recycled-view pool for view type 0 is capped at zero, so scrapped
     * rows of that type are not kept for reuse.
     */
    private void populateLessons() {
        if (app.appComponent.isDownloadedOnly()) {
            List<LibraryLesson> list = new ArrayList<>();
            list = course.getLessons();
            recyclerView.setLayoutManager(createLayoutManager());
            lessonAdapter = new LessonAdapter3(CoursesActivity.this, list, lessonClickListener);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
            recyclerView.setAdapter(lessonAdapter);
        } else {
            recyclerView.setLayoutManager(createLayoutManager());
            lessonAdapter = new LessonAdapter3(CoursesActivity.this, course.getLessons(), lessonClickListener);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
            recyclerView.setAdapter(lessonAdapter);
        }
    }

    /**
     * ButterKnife routes these four view ids here. The save button toggles on the course's current
     * saved flag and does nothing until course is loaded.
     */
    @OnClick({R.id.btn_back, R.id.play_button, R.id.btn_course_save, R.id.layout_intro})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_course_save:
                if (course != null) {
                    if (course.getSaved() == 0) {
                        saveCourse2(course.getCourse_id());

                    } else {
                        unsaveCourse(course.getCourse_id());
                    }
                }
                break;
            case R.id.layout_intro:
                // Uses the intent summary's introduction, so the intro can be shown before the
                // full course has loaded.
                showCourseIntro(courses.getCourse_introduction());
                break;
            case R.id.play_button:
                playLessons();
                break;
        }
    }

    /**
     * Builds two lists from the course lessons: one with every lesson, and one with only the
     * lessons kept by AppUtils2.filterFreeLessons. Account types other than 0 and 7 play the full
     * list from the first lesson's mp3_public link. Types 0 and 7 play the filtered list from a
     * link built from lesson fields, or get a toast when that list is empty. Either path replaces
     * the queue, lesson list and current lesson, stops and re-prepares the player, and posts a
     * sticky UpdateMainActivityEvent.
     */
    private void playLessons() {
        try {
            List<LibraryLesson> listLesson = course.getLessons();
            ArrayList<LibraryLesson> libraryLessonArrayList = new ArrayList<>();

            // Each entry is a new LibraryLesson built from the JSON tree of getLesson(), so the
            // queue holds objects separate from the items shown in the list.
            for (LibraryLesson le : listLesson) {
                Gson gson1 = new Gson();
                JsonObject jsonElement1 = gson1.toJsonTree(le.getLesson()).getAsJsonObject();
                LibraryLesson libLesson2 = new LibraryLesson(jsonElement1);
                libraryLessonArrayList.add(libLesson2);
            }

            // listLesson is reassigned to the filtered list; the loop above has already copied the
            // unfiltered one.
            listLesson = AppUtils2.filterFreeLessons(listLesson);

            ArrayList<LibraryLesson> libraryLessonArrayList2 = new ArrayList<>();
            for (LibraryLesson le : listLesson) {
                Gson gson1 = new Gson();
                JsonObject jsonElement1 = gson1.toJsonTree(le.getLesson()).getAsJsonObject();
                LibraryLesson libLesson2 = new LibraryLesson(jsonElement1);
                libraryLessonArrayList2.add(libLesson2);
            }

            int accountType = app.appComponent.getAccountType();
            final LessonPlayer lessonPlayer = app.getPlayer();

            if (accountType != 0 && accountType != 7) {
                // An empty course does nothing on this path and shows no toast.
                if (libraryLessonArrayList.size() > 0) {
                    Gson gson = new Gson();
                    gson.toJson(libraryLessonArrayList);
                    TypeToken<List<JsonObject>> listType = new TypeToken<List<JsonObject>>() {
                    };
                    Type type = listType.getType();

                    // Queue and lesson list are set to the same list object, and playback starts
                    // at its first entry.
                    app.setQueue(libraryLessonArrayList);
                    app.setLessonList(libraryLessonArrayList);
                    app.setCurrentLesson(libraryLessonArrayList.get(0));
                    app.setPlaylistName(null);
                    app.setSourceName("Lesson");

                    String link = libraryLessonArrayList.get(0).getMp3_public();
                    // The playback state is set before the old media is stopped and the new link
                    // is prepared.
                    app.appComponent.setPlaybackState(1);
                    lessonPlayer.getExoPlayer().stop();
                    lessonPlayer.prepare(Uri.parse(link));
                    // A sticky post is kept by EventBus, so a subscriber that registers later
                    // still receives the latest update.
                    EventBus.getDefault().postSticky(new UpdateMainActivityEvent(true));
                    app.persist();
                }
            } else {
                if (libraryLessonArrayList2.size() > 0) {
                    Gson gson = new Gson();
                    gson.toJson(libraryLessonArrayList2);
                    TypeToken<List<LibraryLesson>> listType = new TypeToken<List<LibraryLesson>>() {
                    };
                    Type type = listType.getType();

                    app.setQueue(libraryLessonArrayList2);
                    app.setLessonList(libraryLessonArrayList2);
                    app.setCurrentLesson(libraryLessonArrayList2.get(0));
                    app.setPlaylistName(null);
                    app.setSourceName("Lesson");

                    // Example: with base URL B, id 123, hash h and file f.mp3 the link is
                    // B123/h/f.mp3; any separator before the id must come from the base URL.
                    String link = ApiConfig.s3ContentsUrl + libraryLessonArrayList2.get(0).getId() + "/" + libraryLessonArrayList2.get(0).getHash_code() + "/" + libraryLessonArrayList2.get(0).getRadio_quality_mp3();
                    app.appComponent.setPlaybackState(1);
                    lessonPlayer.getExoPlayer().stop();
                    lessonPlayer.prepare(Uri.parse(link));
                    EventBus.getDefault().postSticky(new UpdateMainActivityEvent(true));
                    app.persist();
                } else {
                    Toast.makeText(this, "no available lessons", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Any failure here, including a null course, is only printed.
            e.printStackTrace();
        }

    }

    /**
     * Shows the HTML intro in a dialog with no buttons. LinkMovementMethod is what makes the
     * anchor links respond to taps, and the paddings are raw pixels, not dp.
     */
    private void showCourseIntro(String data) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout viewGroup = new RelativeLayout(this);
        viewGroup.setLayoutParams(lp);
        viewGroup.setPadding(10, 10, 10, 10);

        TextView dataCon = new TextView(this);
        dataCon.setLayoutParams(lp);
        dataCon.setPadding(15, 15, 15, 15);
        dataCon.setLinksClickable(true);
        dataCon.setText(Html.fromHtml(data));
        dataCon.setMovementMethod(LinkMovementMethod.getInstance());
        viewGroup.addView(dataCon);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(viewGroup);
        builder.show();
    }

    /**
     * Same kind of dialog as showCourseIntro, with a bold title above the text. Unit 2 in
     * setTextSize is TypedValue.COMPLEX_UNIT_SP, so the title is 18sp.
     */
    private void showLessonIntro(String title, String data) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout viewGroup = new LinearLayout(this);
        viewGroup.setOrientation(LinearLayout.VERTICAL);
        viewGroup.setPadding(10, 10, 10, 10);
        viewGroup.setLayoutParams(lp);
        final TextView titleCon = new TextView(this);
        titleCon.setId(R.id.introduction_title);
        final TextView dataCon = new TextView(this);
        dataCon.setId(R.id.introduction_intro);

        dataCon.setLayoutParams(lp);
        dataCon.setPadding(15, 15, 15, 15);
        dataCon.setLinksClickable(true);
        dataCon.setText(Html.fromHtml(data));
        dataCon.setMovementMethod(LinkMovementMethod.getInstance());

        titleCon.setLayoutParams(lp);
        titleCon.setText(title);
        titleCon.setTextSize(2, 18);
        titleCon.setTypeface(Typeface.DEFAULT_BOLD);
        titleCon.setPadding(15, 10, 15, 10);

        viewGroup.addView(titleCon);
        viewGroup.addView(dataCon);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(viewGroup);
        builder.show();
    }

    /**
     * Switches the rows to item_lesson2_long and rebuilds the layout manager, whose span count
     * depends on that preference. Setting the same adapter again and notifying it redraws every
     * row with the new layout.
     */
    private void showListView() {
        UserPreferences.setLessonLayoutAlt(R.layout.item_lesson2_long);
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(lessonAdapter);

        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Reverse of showListView, with the item_lesson2 tile layout.
     */
    private void showTileView() {
        UserPreferences.setLessonLayoutAlt(R.layout.item_lesson2);
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(lessonAdapter);

        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Checks the write-storage permission with request code 15. The helper then calls one of three
     * handlers: denied shows a snackbar pointing to the app settings, rationale shows an
     * explanation dialog, and granted opens the download dialog.
     */
    private void checkStoragePermission() {
        permissionHelper.checkAndRequestPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                15,
                this::onStoragePermissionDenied,
                this::onStoragePermissionRationale,
                this::onStoragePermissionGranted);
    }

    /**
     * The helper takes Kotlin functions returning Unit; these return null, which Java may do for
     * Unit.
     */
    private Unit onStoragePermissionDenied() {
        showPermissionSnackbar();
        return null;
    }

    private Unit onStoragePermissionRationale() {
        showPermissionDialog();
        return null;
    }

    private Unit onStoragePermissionGranted() {
        showDownloadDialog();
        return null;
    }

    /**
     * Duration -1 is Snackbar.LENGTH_SHORT; the action opens this app's system settings page.
     */
    private void showPermissionSnackbar() {
        Snackbar.make(contentView, "Missing Permission", -1)
                .setAction("Change", this::openAppSettings)
                .show();
    }

    private void openAppSettings(View v) {
        NavigationKt.openAppSettings(this);
    }

    /**
     * Outcomes of the second request made from the rationale dialog; this request has no rationale
     * handler.
     */
    private Unit onRetryPermissionDenied() {
        showPermissionSnackbar();
        return null;
    }

    private Unit onRetryPermissionGranted() {
        showDownloadDialog();
        return null;
    }

    /**
     * Its signature matches DialogInterface.OnClickListener, so it can serve as the dialog's
     * positive button; dialog and which are not read.
     */
    private void requestStoragePermission(DialogInterface dialog, int which) {
        permissionHelper.requestPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                15,
                this::onRetryPermissionDenied,
                this::onRetryPermissionGranted);
    }

    @SuppressLint("NewApi")
    private void showPermissionDialog() {
        // "Got it" only closes the dialog, while "Change Permission" asks again through
        // requestStoragePermission.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Downloads");
        builder.setMessage(getResources().getString(R.string.write_permission_rationale));
        builder.setNegativeButton("Got it", null);
        builder.setPositiveButton("Change Permission", this::requestStoragePermission);
        builder.show();
    }

    /**
     * Builds the lesson popup from the item at position. The bookmark and studied titles flip with
     * the item's flags. The queue and play-next entries show only when the app has a queue, and
     * each media entry in their submenus is hidden when the lesson lacks that file.
     */
    private void showLessonMenu(View v, int position) {

        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.lesson_menu, popup.getMenu());

        // position indexes the adapter's current items. selectedLesson is kept for
        // showDownloadDialog, which runs later, after the permission result.
        // The local row is keyed by V3_id; the server call takes the id (last argument).
        final String lessonId = lessonAdapter.getItems().get(position).getV3_id();
        selectedLesson = lessonAdapter.getItems().get(position);
        LibraryLesson lesson = lessonAdapter.getItems().get(position);

        if (lessonAdapter.getItems().get(position).getBookmark() == 0) {
            MenuItem bookmarkItem = popup.getMenu().findItem(R.id.menu_bookmark);
            bookmarkItem.setTitle(getResources().getString(R.string.menu_bookmark));
        } else {
            MenuItem bookmarkItem = popup.getMenu().findItem(R.id.menu_bookmark);
            bookmarkItem.setTitle(getResources().getString(R.string.menu_remove_bookmark));
        }

        if (lessonAdapter.getItems().get(position).getStudied() == 0) {
            MenuItem bookmarkItem = popup.getMenu().findItem(R.id.menu_studied);
            bookmarkItem.setTitle(getResources().getString(R.string.menu_studied));
        } else {
            MenuItem bookmarkItem = popup.getMenu().findItem(R.id.menu_studied);
            bookmarkItem.setTitle(getResources().getString(R.string.menu_not_studied));
        }

        // These entries are hidden when the app has no queue, since addToQueue and addToQueueNext
        // do nothing without one.
        if (app.getQueue() != null) {
            popup.getMenu().findItem(R.id.menu_addToQueue).setVisible(true);
            popup.getMenu().findItem(R.id.menu_playNext).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.menu_addToQueue).setVisible(false);
            popup.getMenu().findItem(R.id.menu_playNext).setVisible(false);
        }

        // A null or empty name counts as missing, and the entry is hidden in both submenus.
        if (lesson.getVideo() == null || lesson.getVideo().equals("")) {
            popup.getMenu().findItem(R.id.menu_addToQueue)
                    .getSubMenu()
                    .findItem(R.id.menu_addVideo)
                    .setVisible(false);
            popup.getMenu().findItem(R.id.menu_playNext)
                    .getSubMenu()
                    .findItem(R.id.menu_addVideo_next)
                    .setVisible(false);
        }

        // The lesson track is hidden unless both the radio-quality and the high-quality mp3 names
        // are present.
        if (lesson.getRadio_quality_mp3() == null || lesson.getRadio_quality_mp3().equals("") || lesson.getHigh_quality_mp3() == null || lesson.getHigh_quality_mp3().equals("")) {
            popup.getMenu().findItem(R.id.menu_addToQueue)
                    .getSubMenu()
                    .findItem(R.id.menu_addLesson)
                    .setVisible(false);
            popup.getMenu().findItem(R.id.menu_playNext)
                    .getSubMenu()
                    .findItem(R.id.menu_addLesson_next)
                    .setVisible(false);
        }

        if (lesson.getDialogue_mp3() == null || lesson.getDialogue_mp3().equals("")) {
            popup.getMenu().findItem(R.id.menu_addToQueue)
                    .getSubMenu()
                    .findItem(R.id.menu_addDialogue)
                    .setVisible(false);
            popup.getMenu().findItem(R.id.menu_playNext)
                    .getSubMenu()
                    .findItem(R.id.menu_addDialogue_next)
                    .setVisible(false);
        }

        if (lesson.getReview_mp3() == null || lesson.getReview_mp3().equals("")) {
            popup.getMenu().findItem(R.id.menu_addToQueue)
                    .getSubMenu()
                    .findItem(R.id.menu_addReview)
                    .setVisible(false);
            popup.getMenu().findItem(R.id.menu_playNext)
                    .getSubMenu()
                    .findItem(R.id.menu_addReview_next)
                    .setVisible(false);
        }

        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Account types 0 and 7 only get a toast naming the tapped action, and the click
                // returns false.
                int accountType = app.appComponent.getAccountType();
                if (accountType == 7 || accountType == 0) {
                    Toast.makeText(CoursesActivity.this, "Please upgrade your account to " + item.getTitle(), Toast.LENGTH_SHORT).show();
                    return false;
                }

                switch (item.getItemId()) {
                    case R.id.introduction:
                        // position, lessonId and lesson are captured when the menu opens, so every
                        // action refers to that row.
                        showLessonIntro(lessonAdapter.getItems().get(position).getLesson().title, lessonAdapter.getItems().get(position).getLesson().introduction);
                        break;
                    case R.id.menu_bookmark:
                        // The item's current flag picks the direction: 0 bookmarks the lesson, any
                        // other value removes the bookmark.
                        if (lessonAdapter.getItems().get(position).getBookmark() == 0)
                            updateLessonStatus(lessonId, "Bookmark", position, lessonAdapter.getItems().get(position).getId());
                        else
                            updateLessonStatus(lessonId, "Removed", position, lessonAdapter.getItems().get(position).getId());
                        break;
                    case R.id.menu_download:
                        if (app.appComponent.isLoggedIn()) {
                            // Logged-in account types 1, 10 and 5 go through the
                            // storage-permission check to the download dialog. Other logged-in
                            // types go to downloadLesson.
                            if (app.appComponent.getAccountType() == 1 || app.appComponent.getAccountType() == 10 || app.appComponent.getAccountType() == 5) {
                                checkStoragePermission();
                            } else {
                                downloadLesson();
                            }
                        } else {
                            SignupViews.showSignupDialog(CoursesActivity.this, null);
                        }
                        break;
                    case R.id.menu_addLesson:
                        addToQueue("Lesson", lesson);
                        break;
                    case R.id.menu_addDialogue:
                        addToQueue("Dialogue", lesson);
                        break;
                    case R.id.menu_addReview:
                        addToQueue("Vocabulary", lesson);
                        break;
                    case R.id.menu_addVideo:
                        addToQueue("Video", lesson);
                        break;
                    case R.id.menu_addVideo_next:
                        addToQueueNext("Video", lesson);
                        break;

                    case R.id.menu_addLesson_next:
                        addToQueueNext("Lesson", lesson);
                        break;
                    case R.id.menu_addDialogue_next:
                        addToQueueNext("Dialogue", lesson);
                        break;
                    case R.id.menu_addReview_next:
                        addToQueueNext("Vocabulary", lesson);
                        break;
                    case R.id.menu_studied:
                        if (lessonAdapter.getItems().get(position).getStudied() == 0)
                            updateLessonStatus(lessonId, "Studied", position, lessonAdapter.getItems().get(position).getId());
                        else
                            updateLessonStatus(lessonId, "Unstudied", position, lessonAdapter.getItems().get(position).getId());
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Logged-out users get the sign-up dialog; everyone else sees NotifyUpgradeFragment.
     */
    public void downloadLesson() {
        if (SignupViews.isLoggedOut(this)) {
            SignupViews.showSignupDialog(this, null);
        } else {
            showUpgradeFragment();
        }
    }

    private void showUpgradeFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever fragment is in contentView, and no back-stack entry is added.
        fragmentTransaction.replace(R.id.contentView, new NotifyUpgradeFragment()).commit();
    }

    /**
     * The local LessonDetailDB row matched by V3_id and the adapter item change at once, with a
     * snackbar. With no local row there is no snackbar and no local change, but the server request
     * is still sent. Callers pass the item's getV3_id() as v3_id and its getId() as id.
     */
    private void updateLessonStatus(String v3_id, String type, int pos, String id) {

        // Takes the app's session again rather than using the field; both come from
        // app.getDaoSession().
        DaoSession daoSession = app.getDaoSession();
        LessonDetailDBDao lessonDetailDBDao = daoSession.getLessonDetailDBDao();

        List<LessonDetailDB> lessonDetailDBList = lessonDetailDBDao.queryBuilder()
                .where(LessonDetailDBDao.Properties.V3_id.eq(v3_id))
                .list();

        if (lessonDetailDBList.size() > 0) {
            LessonDetailDB lessonDetailDB = lessonDetailDBList.get(0);
            // A type outside the four cases leaves the row fields unchanged, but the row is still
            // written back.
            switch (type) {
                case "Studied":
                    Snackbar.make(contentView, "Marked as Studied", Snackbar.LENGTH_SHORT).show();
                    lessonDetailDB.setStudied(1);
                    lessonAdapter.getItems().get(pos).setStudied(1);

                    break;
                case "Unstudied":
                    Snackbar.make(contentView, "Marked as Unstudied", Snackbar.LENGTH_SHORT).show();
                    lessonDetailDB.setStudied(0);
                    lessonAdapter.getItems().get(pos).setStudied(0);
                    break;

                case "Bookmark":
                    Snackbar.make(contentView, "BookedMarked", Snackbar.LENGTH_SHORT).show();
                    lessonDetailDB.setBookmarked(1);
                    lessonAdapter.getItems().get(pos).setBookmark(1);
                    break;
                case "Removed":
                    Snackbar.make(contentView, "Removed BookedMark", Snackbar.LENGTH_SHORT).show();
                    lessonDetailDB.setBookmarked(0);
                    lessonAdapter.getItems().get(pos).setBookmark(0);
                    break;
            }
            lessonDetailDBDao.update(lessonDetailDB);
        }

        ChinesePodAPIController controller = new ChinesePodAPIController<>();
        Observable<? extends Response> lessonStatusObservable;
        // Bookmark and Removed map to the bookmark call with true and false, and Studied maps to
        // the studied call with true. Any other type, Unstudied included, maps to the studied call
        // with false.
        if (type == "Bookmark")
            lessonStatusObservable = controller.getCP().bookmarkunbookmarklesson(id, true);
        else if (type == "Removed")
            lessonStatusObservable = controller.getCP().bookmarkunbookmarklesson(id, false);
        else if (type == "Studied")
            lessonStatusObservable = controller.getCP().studiedunstudied(id, true);
        else
            lessonStatusObservable = controller.getCP().studiedunstudied(id, false);

        // On success, onLessonStatusUpdated applies the flag to the adapter item and redraws the
        // list; errors are only logged.
        lessonStatusSubscription = lessonStatusObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onLessonStatusUpdated(type, pos, data), e -> logError(e), new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
    }

    /**
     * Acts only on a successful HTTP status. It sets the flag on the item at pos again, even when
     * the local-row path already set it, and notifyDataSetChanged redraws all rows. pos must still
     * index the adapter's items.
     */
    private void onLessonStatusUpdated(String type, int pos, Response response) throws Exception {
        if (response.isSuccessful()) {
            switch (type) {
                case "Studied":
                    lessonAdapter.getItems().get(pos).setStudied(1);
                    break;
                case "Unstudied":
                    lessonAdapter.getItems().get(pos).setStudied(0);
                    break;
                case "Bookmark":
                    lessonAdapter.getItems().get(pos).setBookmark(1);
                    break;
                case "Removed":
                    lessonAdapter.getItems().get(pos).setBookmark(0);
                    break;
            }
            lessonAdapter.notifyDataSetChanged();
        }
    }

    private static void logError(Throwable e) throws Exception {
        LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
    }

    /**
     * The adapter calls this with the tapped view and its position. The more button opens the
     * popup menu, and the card opens LessonActivity with the lesson, rebuilt from its JSON tree,
     * and the whole list, both passed as JSON extras.
     */
    ItemClickListener lessonClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int pos) {
            switch (v.getId()) {
                case R.id.btn_more:
                    showLessonMenu(v, pos);
                    break;

                case R.id.card:
                    Gson gson = new Gson();
                    JsonObject jsonElement = gson.toJsonTree(lessonAdapter.getItems().get(pos).getLesson()).getAsJsonObject();
                    Intent intent = new Intent(CoursesActivity.this, LessonActivity.class);
                    intent.putExtra("lesson", new Gson().toJson(new LibraryLesson(jsonElement)));
                    intent.putExtra("lessonList", new Gson().toJson(lessonAdapter.getItems()));
                    startActivity(intent);
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife must bind before setupToolbar and the load steps touch the views, and
        // daoSession must be set before loadCourseData queries it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses);
        setRootView(findViewById(R.id.contentView));
        ButterKnife.bind(this);

        interactor = new ConnectivityInteractor(this);
        daoSession = app.getDaoSession();

        setupToolbar();
        readCourseFromIntent();
        bindCourseInfo();
        loadCourseData();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates course_menu into the action bar and hides the about and setting items.
        getMenuInflater().inflate(R.menu.course_menu, menu);
        menu.findItem(R.id.about).setVisible(false);
        menu.findItem(R.id.setting).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes whichever server calls are still running, so their callbacks no longer reach
        // this destroyed activity's views.
        if (saveCourseSubscription != null && !saveCourseSubscription.isDisposed()) {
            saveCourseSubscription.dispose();
        }

        if (unsaveCourseSubscription != null && !unsaveCourseSubscription.isDisposed()) {
            unsaveCourseSubscription.dispose();
        }

        if (lessonStatusSubscription != null && !lessonStatusSubscription.isDisposed()) {
            lessonStatusSubscription.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each tap swaps the row layout, icon and flag together; every item, this one included,
        // then goes on to the superclass.
        if (id == R.id.listView_change) {
            if (isTileLayout) {
                toolbar.getMenu().findItem(R.id.listView_change).setIcon(R.drawable.b_view_list_01);
                showListView();
                isTileLayout = !isTileLayout;
            } else {
                toolbar.getMenu().findItem(R.id.listView_change).setIcon(R.drawable.b_view_tile_01);
                showTileView();
                isTileLayout = !isTileLayout;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void postPlaylistStatus(UpdatePlaylistStatusEvent playStatus) {
        // A plain, non-sticky post: only subscribers registered at that moment receive it.
        EventBus.getDefault().post(playStatus);
    }

    // Inserts the lesson track right after the one currently playing
    private void addToQueueNext(String type, LibraryLesson lesson) {
        int accountType;
        LibraryLesson libLesson;

        try {
            // Works on the copy returned by lesson.clone(), so the track type is set on that copy
            // before it is queued.
            libLesson = lesson.clone();
            switch (type) {
                case "Lesson":
                    libLesson.setQueueTrackToPlay("Lesson");
                    break;
                case "Dialogue":
                    libLesson.setQueueTrackToPlay("Dialogue");
                    break;
                case "Video":
                    libLesson.setQueueTrackToPlay("Video");
                    break;
                case "Vocabulary":
                    libLesson.setQueueTrackToPlay("Vocabulary");
                    break;
            }
            if (app.getQueue() != null) {
                // Looks for the current lesson in the queue by V3_id and track type. If it is not
                // found, nothing is inserted. Example: queue [A, B, C] with B playing becomes [A,
                // B, X, C].
                for (int i = 0; i < app.getQueue().size(); i++) {
                    LibraryLesson l = app.getQueue().get(i);
                    if (l.getV3_id().equals(app.getCurrentLesson().getV3_id()) && l.getQueueTrackToPlay().equals(app.getCurrentLesson().getQueueTrackToPlay())) {

                        Gson gson1 = new Gson();
                        boolean accept = true;
                        // The same V3_id and track already queued anywhere blocks the insert.
                        for (LibraryLesson libraryLesson : app.getQueue()) {
                            if (libraryLesson.getV3_id().equals(libLesson.getV3_id()) && libraryLesson.getQueueTrackToPlay().equals(libLesson.getQueueTrackToPlay())) {
                                accept = false;
                                break;
                            }
                        }

                        if (accept) {
                            accountType = app.appComponent.getAccountType();
                            // Lessons with getFree() == 0 are refused for account types 7 and 0.
                            if (libLesson.getFree() == 0 && (accountType == 7 || accountType == 0)) {
                                return;
                            }
                            app.getQueue().add((i + 1), libLesson);
                        }
                        break;
                    }
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a copy with the chosen track type to the end of the app queue. Nothing is added if
     * the same V3_id and track is already queued, or if the lesson is not free and the account
     * type is 0 or 7. Does nothing when the app has no queue.
     */
    private void addToQueue(String type, LibraryLesson lesson) {
        int accountType;
        LibraryLesson libLesson;
        try {
            libLesson = lesson.clone();
            switch (type) {
                case "Lesson":
                    libLesson.setQueueTrackToPlay("Lesson");
                    break;
                case "Dialogue":
                    libLesson.setQueueTrackToPlay("Dialogue");
                    break;
                case "Video":
                    libLesson.setQueueTrackToPlay("Video");
                    break;
                case "Vocabulary":
                    libLesson.setQueueTrackToPlay("Vocabulary");
                    break;
            }

            if (app.getQueue() != null) {
                Gson gson1 = new Gson();
                boolean qFound = false;
                for (LibraryLesson libLesson1 : app.getQueue()) {
                    try {
                        // An entry with a null id or track throws a NullPointerException that is
                        // caught, so the scan skips that entry and goes on.
                        if (libLesson1.getV3_id().equals(libLesson.getV3_id()) && libLesson1.getQueueTrackToPlay().equals(libLesson.getQueueTrackToPlay())) {
                            qFound = true;
                        }
                    } catch (NullPointerException ignored) {
                    }
                }


                if (!qFound) {
                    accountType = app.appComponent.getAccountType();
                    if (libLesson.getFree() == 0 && (accountType == 7 || accountType == 0)) {
                        return;
                    }
                    app.getQueue().add(libLesson);

                }

            }

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
        }
    }

    /**
     * Called only from the two permission-granted handlers, using the lesson remembered by
     * showLessonMenu; a null selection does nothing. The dialog gets a JSON-rebuilt copy as the
     * selected lesson, the original item as the pending lesson, and the course.
     * commitAllowingStateLoss adds it even after the activity state has been saved.
     */
    private void showDownloadDialog() {
        Gson gson = new Gson();
        if (selectedLesson != null) {
            JsonObject jsonElement = gson.toJsonTree(selectedLesson.getLesson()).getAsJsonObject();
            downloadDialog = DownloadDialog.newInstance();
            downloadDialog.setNetworkInteractor(interactor);
            downloadDialog.setApp(app);
            downloadDialog.setSelectedLesson(new LibraryLesson(jsonElement));
            downloadDialog.setPendingLesson(selectedLesson);
            downloadDialog.setCourse(course);
            if (!downloadDialog.isAdded()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(downloadDialog, "download_dialogue").commitAllowingStateLoss();
            }
        }
    }

    /**
     * Uses a grid unless the preference is item_lesson2_long. The span count comes from
     * WrapContentGridLayoutManager.spanCountFor, given the screen width in dp and that choice, and
     * the list layout uses the same grid manager class.
     */
    private LinearLayoutManager createLayoutManager() {
        final boolean useGrid = UserPreferences.getLessonLayoutAlt() != R.layout.item_lesson2_long;
        final int dp = getResources().getConfiguration().screenWidthDp;
        final int spanCount = WrapContentGridLayoutManager.spanCountFor(dp, useGrid);
        return new WrapContentGridLayoutManager(this, spanCount);
    }
}
