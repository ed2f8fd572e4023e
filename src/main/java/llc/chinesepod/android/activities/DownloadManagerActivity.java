/*
 * Lists the lessons that still have at least one downloaded media file and lets the user open one,
 * delete chosen files of one lesson, or wipe all downloads. onCreate loads rows from the
 * lesson-detail DAO through loadDownloadedLessons and hands them to DownloadItemAdapter, which
 * reports taps back to onItemClick. The option button opens a dialog whose checkbox rows are built
 * only from paths whose files still exist on disk. Confirming that dialog deletes the checked
 * files, nulls their paths in the database and reloads the list through refreshList, which
 * replaces the lessons field and the adapter's list together.
 */
package llc.chinesepod.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.adapter.DownloadItemAdapter;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.db.model.PlayListDB;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;

import org.greenrobot.greendao.AbstractDao;

/**
 * Serves as both the toolbar's menu listener and the adapter's item listener, so menu taps land in
 * onMenuItemClick and row taps in onItemClick.
 */
public class DownloadManagerActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener,
        DownloadItemAdapter.ItemClickListener {

    /**
     * Rows currently shown; positions reported by the adapter index into this list, so it is only
     * replaced together with the adapter's copy in refreshList.
     */
    List<LessonDetailDB> lessons;
    DownloadItemAdapter adapter;

    @BindView(R.id.main_content)
    CoordinatorLayout main_content;
    @BindView(R.id.appbar)
    AppBarLayout appbar;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.dirPath)
    TextView dirPath;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.tv_nodownloads)
    TextView tvNoFound;

    /**
     * Lets a tap anywhere on an option row, not only on the box itself, flip the selection.
     */
    private static void toggleCheckBox(AppCompatCheckBox checkBox, View v) {
        checkBox.setChecked(!checkBox.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        ButterKnife.bind(this);
        setRootView(findViewById(R.id.main_content));
        // Loading has to happen before the adapter is built, because the adapter is constructed
        // with this list.
        lessons = loadDownloadedLessons();
        adapter = new DownloadItemAdapter(lessons, this, this::onItemClick);
        showDownloadPath();
        setupToolbar();
        setupRecyclerView(adapter);
        // The empty-state label is only made visible here; later deletions through refreshList do
        // not change its visibility.
        if (lessons == null || lessons.isEmpty()) {
            tvNoFound.setVisibility(View.VISIBLE);
        }
    }

    // Helper Methods
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so these two
        // lines must stay in this order.
        getSupportActionBar().setTitle("Download");
        IconicsDrawable icon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_menu)
                .color(getResources().getColor(R.color.red))
                .sizeDp(24);
        toolbar.setOverflowIcon(icon);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.baseline_arrow_back_black_24));
        // The toolbar's back arrow takes the same path as the system back button.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.setOnMenuItemClickListener(this);
    }

    /**
     * Also called with null, which leaves the RecyclerView without an adapter so the list shows
     * empty; deleteAllDownloads relies on that.
     */
    private void setupRecyclerView(DownloadItemAdapter adapter) {
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * This is the folder DownloadDialog saves into and deleteAllDownloads empties. It is not read
     * from the stored lesson paths.
     */
    private void showDownloadPath() {
        dirPath.setText(new File(getExternalFilesDir(null), "Podcasts/LessonApp/").getAbsolutePath());
    }

    /**
     * Reads every lesson-detail row and drops those with no video, lesson, dialogue, review or
     * high-quality audio path, treating null and "" alike. The image path is not checked, so a row
     * that only has an image is dropped. Example: a row with only a dialogue path is kept; a row
     * with all five paths null is removed.
     */
    private List<LessonDetailDB> loadDownloadedLessons() {
        List<LessonDetailDB> list = app.getDaoSession().getLessonDetailDBDao().queryBuilder().list();
        Log.d("downloadManager", "list og size  :   " + list.size());
        if (list.size() > 0) {
            // Rows are removed through the iterator because removing from the list inside a
            // for-each loop would throw ConcurrentModificationException.
            for (Iterator<LessonDetailDB> iterator = list.iterator(); iterator.hasNext(); ) {
                LessonDetailDB lesson = iterator.next();
                if ((lesson.getVideoPath() == null || lesson.getVideoPath().equals("")) &&
                        (lesson.getLessonPath() == null || lesson.getLessonPath().equals("")) &&
                        (lesson.getDialoguePath() == null || lesson.getDialoguePath().equals("")) &&
                        (lesson.getReviewPath() == null || lesson.getReviewPath().equals("")) &&
                        (lesson.getHigh_quality_mp3() == null || lesson.getHigh_quality_mp3().equals(""))) {
                    iterator.remove();
                }
            }
        }

        Log.d("downloadManager", "list after size  :   " + list.size());
        return list;
    }

    // Menu Handling
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dl_toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false for any other id leaves that item to the default menu handling.
        int id = item.getItemId();
        if (id == R.id.action_delete_all) {
            showDeleteAllDialog();
            return true;
        }
        return false;
    }

    private void showDeleteAllDialog() {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete all data")
                .setNegativeButton("Cancel", DownloadManagerActivity::onCancelDeleteAll)
                .setPositiveButton("Ok", this::onDeleteAllConfirmed)
                .create()
                .show();
    }

    /**
     * Cancel does nothing extra; AlertDialog dismisses itself when a button is pressed.
     */
    private static void onCancelDeleteAll(DialogInterface dialog, int which) {
    }

    private void onDeleteAllConfirmed(DialogInterface dialog, int which) {
        deleteAllDownloads();
    }

    /**
     * Works in four passes: delete each stored image file, null all media path columns, mark every
     * playlist not offline, and delete the direct entries of the download folder.
     */
    private void deleteAllDownloads() {
        // Images are deleted before the paths are nulled, because after the next pass their
        // locations are gone from the database.
        List<LessonDetailDB> dblist = app.getDaoSession().getLessonDetailDBDao().loadAll();
        for (LessonDetailDB db : dblist) {
            if (db.getImgPath() != null && !db.getImgPath().equals("")) {
                File myFile = new File(db.getImgPath());
                if (myFile.exists())
                    myFile.delete();
            }
        }

        // The lessons are reloaded and each row's image, video, lesson, high-quality, dialogue and
        // review paths are written back as null.
        List<LessonDetailDB> dblist1 = app.getDaoSession().getLessonDetailDBDao().loadAll();
        for (LessonDetailDB db : dblist1) {
            db.setImgPath(null);
            db.setVideoPath(null);
            db.setLessonPath(null);
            db.setHigh_quality_mp3(null);
            db.setDialoguePath(null);
            db.setReviewPath(null);
            app.getDaoSession().getLessonDetailDBDao().update(db);
        }

        // Every playlist is marked not offline, whether or not it contained a downloaded lesson.
        List<PlayListDB> dblist2 = app.getDaoSession().getPlayListDBDao().loadAll();
        for (PlayListDB db : dblist2) {
            db.setOffline(false);
            app.getDaoSession().getPlayListDBDao().update(db);
        }
        //delete all files in the download folder
        try {
            File fileOrDirectory = new File(getExternalFilesDir(null), "Podcasts/LessonApp/");
            // listFiles returns null when the folder is missing or unreadable, so the null check
            // skips deletion then. Only direct children are removed, and File.delete fails on a
            // subfolder that is not empty.
            File[] fileNames = fileOrDirectory.listFiles();
            if (fileNames != null && fileNames.length > 0) {
                for (int i = 0; i < fileNames.length; i++) {
                    File file = fileNames[i];
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter field still holds the old list; only the RecyclerView loses its adapter, so
        // the screen shows nothing.
        setupRecyclerView(null);
    }

    /**
     * Builds the dialog's vertical list with one checkbox row per stored path whose file still
     * exists, in the fixed order video, radio audio, high-quality audio, dialogue, review. A
     * stored path whose file is gone is nulled and saved at once, so opening the dialog also
     * repairs stale rows. Each checkbox's tag ('v', 'l', 'h', 'd', 'r') is what
     * deleteSelectedFiles switches on. Example: video present and dialogue file missing gives one
     * Video row and a cleared dialogue path in the database.
     */
    private LinearLayout buildFileOptionsLayout(LessonDetailDB currentLesson) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding and the margins below are raw pixel values, not dp.
        layout.setPadding(10, 30, 10, 0);
        final LinearLayout.LayoutParams optionLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        optionLayoutParams.setMargins(50, 5, 50, 5);
        final LinearLayout.LayoutParams paramWrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramWrap.setMargins(5, 0, 0, 0);

        AbstractDao lessonDetailsdao = app.getDaoSession().getLessonDetailDBDao();
        if (currentLesson.getVideoPath() != null && !currentLesson.getVideoPath().isEmpty()) {
            boolean vpath = (new File(currentLesson.getVideoPath())).exists();
            if (vpath)
                layout.addView(createOptionRow(optionLayoutParams, paramWrap, "Video", 'v'));

            else {
                currentLesson.setVideoPath(null);
                lessonDetailsdao.update(currentLesson);
            }
        }

        if (currentLesson.getLessonPath() != null && !currentLesson.getLessonPath().isEmpty()) {
            boolean lpath = (new File(currentLesson.getLessonPath())).exists();
            if (lpath)
                layout.addView(createOptionRow(optionLayoutParams, paramWrap, "Radio Quality Audio", 'l'));
            else {
                currentLesson.setLessonPath(null);
                lessonDetailsdao.update(currentLesson);
            }
        }
        if (currentLesson.getHigh_quality_mp3() != null && !currentLesson.getHigh_quality_mp3().isEmpty()) {

            boolean lpath = (new File(currentLesson.getHigh_quality_mp3())).exists();
            if (lpath)
                layout.addView(createOptionRow(optionLayoutParams, paramWrap, "High Quality Audio", 'h'));
            else {
                currentLesson.setHigh_quality_mp3(null);
                lessonDetailsdao.update(currentLesson);
            }
        }
        if (currentLesson.getDialoguePath() != null && !currentLesson.getDialoguePath().isEmpty()) {
            boolean dpath = (new File(currentLesson.getDialoguePath())).exists();
            if (dpath)
                layout.addView(createOptionRow(optionLayoutParams, paramWrap, "Dialogue", 'd'));
            else {
                currentLesson.setDialoguePath(null);
                lessonDetailsdao.update(currentLesson);
            }
        }
        if (currentLesson.getReviewPath() != null && !currentLesson.getReviewPath().equals("")) {
            boolean rpath = (new File(currentLesson.getReviewPath())).exists();
            if (rpath)
                layout.addView(createOptionRow(optionLayoutParams, paramWrap, "Vocabulary Review", 'r'));
            else {
                currentLesson.setReviewPath(null);
                lessonDetailsdao.update(currentLesson);
            }
        }

        return layout;
    }

    /**
     * Each row is horizontal with the checkbox at index 0 and the label after it;
     * deleteSelectedFiles reads child 0 as the checkbox, so keep the box first. The char tag is
     * stored boxed as a Character.
     */
    private View createOptionRow(LinearLayout.LayoutParams params, LinearLayout.LayoutParams fileNameLayout, String displayName, char tag) {
        LinearLayout commonLayout = new LinearLayout(this);
        commonLayout.setLayoutParams(params);
        commonLayout.setOrientation(LinearLayout.HORIZONTAL);

        AppCompatCheckBox chk = new AppCompatCheckBox(this);
        chk.setLayoutParams(fileNameLayout);
        chk.setTag(tag);

        TextView name = new TextView(this);
        name.setLayoutParams(fileNameLayout);
        name.setText(displayName);

        commonLayout.addView(chk);
        commonLayout.addView(name);
        commonLayout.setOnClickListener(v -> toggleCheckBox(chk, v));

        return commonLayout;
    }

    /**
     * The empty check guards lessons.get, which would throw on an empty list.
     */
    private void showLessonDialog(int position) {
        if (lessons.size() == 0) return;
        final LessonDetailDB currentLesson = lessons.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Download Manager");
        LinearLayout layout = buildFileOptionsLayout(currentLesson);
        builder.setView(layout);
        builder.setNegativeButton("Cancel", DownloadManagerActivity::onCancelLessonDialog);
        // The lambda captures this lesson and this layout, so the Delete handler reads the
        // checkbox states from the exact rows shown in the dialog.
        builder.setPositiveButton("Delete", (x, y) -> onDeleteLessonConfirmed(currentLesson, layout, x, y));
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void onCancelLessonDialog(DialogInterface dialog, int which) {
        // Cancel action, no-op
    }

    /**
     * Deletion is followed by a reload so a lesson left with no media paths drops out of the list.
     */
    private void onDeleteLessonConfirmed(LessonDetailDB currentLesson, LinearLayout layout, DialogInterface dialog, int which) {
        deleteSelectedFiles(currentLesson, layout);
        refreshList();
    }


    /**
     * Walks the dialog rows and, for each checked box, deletes the file its tag names, nulls that
     * path and saves the row. lastIndex holds the row count, so when every row was checked the
     * image file is also deleted and all paths cleared. Example: three rows all checked gives
     * filesRemoved 3 equal to 3, so the image goes; two of three checked keeps it. Once no media
     * path remains, playlists listing this lesson's v3_id are marked not offline. Any exception is
     * printed and skips the remaining steps.
     */
    private void deleteSelectedFiles(LessonDetailDB lesson, LinearLayout layout) {
        try {
            AbstractDao lessonDao = app.getDaoSession().getLessonDetailDBDao();
            // No rows means no file was still on disk when the dialog was built, so the row's
            // paths are cleared directly.
            if (layout.getChildCount() == 0) {
                if (lesson != null) { // Ensure lesson is not null
                    lesson.setImgPath(null);
                    lesson.setVideoPath(null);
                    lesson.setLessonPath(null);
                    lesson.setDialoguePath(null);
                    lesson.setReviewPath(null);
                    lessonDao.update(lesson);
                }
                return;
            }

            int lastIndex = layout.getChildCount();
            int filesRemoved = 0;

            for (int i = 0; i < layout.getChildCount(); i++) {
                LinearLayout child = (LinearLayout) layout.getChildAt(i);
                AppCompatCheckBox cb = (AppCompatCheckBox) child.getChildAt(0);
                if (cb.isChecked()) {
                    // getTag returns the Character stored by createOptionRow; the cast unboxes it
                    // to match the switch cases.
                    char tag = (char) cb.getTag();
                    switch (tag) {
                        case 'v':
                            File vf = new File(lesson.getVideoPath());
                            if (vf.exists()) vf.delete();
                            lesson.setVideoPath(null);
                            lessonDao.update(lesson);
                            break;
                        case 'l':
                            File lf = new File(lesson.getLessonPath());
                            if (lf.exists()) lf.delete();
                            lesson.setLessonPath(null);
                            lessonDao.update(lesson);
                            break;
                        case 'h':
                            File hf = new File(lesson.getHigh_quality_mp3());
                            if (hf.exists()) hf.delete();
                            lesson.setHigh_quality_mp3(null);
                            lessonDao.update(lesson);
                            break;
                        case 'd':
                            File df = new File(lesson.getDialoguePath());
                            if (df.exists()) df.delete();
                            lesson.setDialoguePath(null);
                            lessonDao.update(lesson);
                            break;
                        case 'r':
                            File rf = new File(lesson.getReviewPath());
                            if (rf.exists()) rf.delete();
                            lesson.setReviewPath(null);
                            lessonDao.update(lesson);
                            break;
                        default:
                            break;
                    }
                    filesRemoved++;
                }
            }
            // Remove image path and other file paths if all checkboxes are selected
            if (lastIndex == filesRemoved && lesson.getImgPath() != null && !lesson.getImgPath().isEmpty()) {
                File imgFile = new File(lesson.getImgPath());
                if (imgFile.exists()) imgFile.delete();
                lesson.setImgPath(null);
                lesson.setVideoPath(null);
                lesson.setLessonPath(null);
                lesson.setHigh_quality_mp3(null);
                lesson.setDialoguePath(null);
                lesson.setReviewPath(null);
                lessonDao.update(lesson);
            }

            // Update play list status if all files are deleted
            if ((lesson.getVideoPath() == null || lesson.getVideoPath().isEmpty()) &&
                    (lesson.getLessonPath() == null || lesson.getLessonPath().isEmpty()) &&
                    (lesson.getHigh_quality_mp3() == null || lesson.getHigh_quality_mp3().isEmpty()) &&
                    (lesson.getDialoguePath() == null || lesson.getDialoguePath().isEmpty()) &&
                    (lesson.getReviewPath() == null || lesson.getReviewPath().isEmpty())) {
                List<PlayListDB> dblist = app.getDaoSession().getPlayListDBDao().loadAll();
                for (int i = 0; i < dblist.size(); i++) {
                    PlayListDB db = dblist.get(i);
                    String lessonsJson = db.getLessons_json();
                    // lessons_json is parsed as an array of objects that each carry a v3_id; the
                    // first match marks the playlist and break stops scanning that playlist's
                    // entries.
                    JsonArray entries = new Gson().fromJson(lessonsJson, JsonArray.class);
                    for (int j = 0; j < entries.size(); j++) {
                        if (entries.get(j).getAsJsonObject().get("v3_id").getAsString().equals(lesson.getV3_id())) {
                            db.setOffline(false);
                            app.getDaoSession().getPlayListDBDao().update(db);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads from the database so the list reflects the paths just saved; with a null adapter
     * nothing is redrawn.
     */
    private void refreshList() {
        lessons = loadDownloadedLessons();
        if (adapter != null) {
            adapter.setLessons(lessons);
            adapter.notifyDataSetChanged();
        }
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    @Override
    public void onItemClick(View v, int position) {
        // The option button opens the delete dialog; a tap on any other view of the row opens the
        // lesson.
        if (v.getId() == R.id.option_button) {
            showLessonDialog(position);
        } else {
            // The whole list is sent along with the tapped lesson: each row is converted to
            // LibraryLesson and serialized with Gson into the "lesson" and "lessonList" extras.
            List<LibraryLesson> _lessons = new ArrayList<>();
            for (LessonDetailDB ldetailDB : this.lessons) {
                _lessons.add(new LibraryLesson(ldetailDB));
            }

            LibraryLesson libraryLesson = new LibraryLesson(lessons.get(position));
            Intent intent = new Intent(this, LessonActivity.class);
            intent.putExtra("lesson", new Gson().toJson(libraryLesson));
            intent.putExtra("lessonList", new Gson().toJson(_lessons));
            startActivity(intent);
        }
    }
}
