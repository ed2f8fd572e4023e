/*
 * Shows one lesson's downloadable media as checkbox rows, caches the lesson's text content in the
 * local lesson table, and downloads the ticked files with OkDownload. The caller supplies the app,
 * the lessons and an optional course through the setters before the fragment is created, because
 * onCreate and every database step read those fields. onCreateDialog requests the lesson detail
 * with RxJava and builds the rows from it. Pressing Download stores a lesson row, starts four
 * Retrofit requests that fill its vocabulary, dialogue, expansion and grammar JSON columns,
 * fetches the lesson image, and queues the checked files. The queued files start only if the sum
 * of their probed sizes fits the free space, and each finished file writes its path into the
 * lesson row by its file-name suffix. The counters startedCount and completedCount are shared by
 * every task in the batch, and when they match the dialog closes and the lesson joins the course's
 * offline playlist.
 */
package llc.chinesepod.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DaoSession;
import llc.chinesepod.android.db.LessonDetailDBDao;
import llc.chinesepod.android.db.PlayListDBDao;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.db.model.PlayListDB;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.courses.Course;
import llc.chinesepod.android.models.chinesepod.lessons.AllDialogues;
import llc.chinesepod.android.models.chinesepod.lessons.DialogueGroup;
import llc.chinesepod.android.models.chinesepod.lessons.ExpansionObject;
import llc.chinesepod.android.models.chinesepod.lessons.GrammarGroup2;
import llc.chinesepod.android.models.chinesepod.lessons.LessonDetail;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.NavigationKt;

import com.google.gson.reflect.TypeToken;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import com.tapadoo.alerter.Alerter;

/**
 * Built bare by newInstance and then filled through the setters, so every dependency has to be in
 * place before the system calls onCreate and onCreateDialog.
 */
public class DownloadDialog extends AppCompatDialogFragment {

    /**
     * onCreate replaces this with an interactor built from app, so setNetworkInteractor has no
     * effect on what onCreate reads.
     */
    ConnectivityInteractor networkInteractor;
    /**
     * Connectivity is read only once, in onCreate. The ten checkbox listeners read this flag to
     * undo a tick made while offline, and nothing in this class updates it while the dialog stays
     * open.
     */
    boolean networkAvailable;

    DaoSession daoSession;
    LessonDetailDBDao lessonDetailDao;
    /**
     * Set by setApp. It serves as the Toast context and as the source of the DAO session.
     */
    App app;

    /**
     * Null until onDetailLoaded or onDetailForSave stores the fetched detail. This is why the
     * cache callbacks wait and retry, and why the Download button fetches a detail first when none
     * has arrived.
     */
    LessonDetail lessonDetail;
    /**
     * Optional. When non-null, finishing the whole batch adds pendingLesson to this course's
     * offline playlist, or creates that playlist.
     */
    Course course;
    LayoutInflater inflater;
    /**
     * Holds one row per downloadable file, or a single loading row while the detail is being
     * fetched.
     */
    LinearLayout container;

    /**
     * Each row carries one of these five tags. enqueueCheckedDownloads uses the tag to choose the
     * URL and the file-name suffix, and updateDbPath later uses that suffix to choose which path
     * column to fill.
     */
    private final char videoTag = 'v';
    private final char lessonTag = 'l';
    private final char highQualityTag = 'h';
    private final char dialogueTag = 'd';
    private final char reviewTag = 'r';
    /**
     * Holds the subscription from fetchLessonDetail; saveDisposable holds the one from
     * fetchDetailAndSave.
     */
    private Disposable disposable;
    private Disposable saveDisposable;

    /**
     * Supplies the id used as the database key and the media URLs. pendingLesson is the object
     * serialized into the playlist JSON when the batch finishes.
     */
    LibraryLesson selectedLesson;
    LibraryLesson pendingLesson;

    /**
     * Shared by the four cache requests. The two detail requests each build their own controller.
     */
    ChinesePodAPIController apiController = new ChinesePodAPIController();

    /**
     * startedCount grows once for each task created in enqueueCheckedDownloads, and completedCount
     * once for each task that ends COMPLETED. Only COMPLETED ends are counted, so a file that
     * errors or is cancelled keeps the two from ever matching.
     */
    int startedCount = 0;
    int completedCount = 0;


    /**
     * Takes no arguments. The lessons, course, app and interactor all arrive through the setters
     * that follow.
     */
    public static DownloadDialog newInstance() {
        DownloadDialog downloadDialog = new DownloadDialog();

        return downloadDialog;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public void setPendingLesson(LibraryLesson pendingLesson) {
        this.pendingLesson = pendingLesson;
    }

    public void setSelectedLesson(LibraryLesson selectedLesson) {
        this.selectedLesson = selectedLesson;
    }

    /**
     * Must run before onCreate, which reads app. The DAO it stores serves every lookup and write
     * in this class, including the ones made inside download callbacks.
     */
    public void setApp(App app) {
        this.app = app;
        this.daoSession = app.getDaoSession();
        this.lessonDetailDao = this.daoSession.getLessonDetailDBDao();
    }

    public void setNetworkInteractor(ConnectivityInteractor networkInteractor) {
        this.networkInteractor = networkInteractor;
    }

    /**
     * Used for files already on disk: the row stays checked but disabled. enqueueCheckedDownloads
     * skips disabled checkboxes, so such a file is not fetched again.
     */
    private void disableRow(View row, AppCompatCheckBox checkBox) {
        row.setEnabled(false);
        checkBox.setEnabled(false);
    }

    /**
     * Used when no stored path exists or the stored file is gone, so the user can tick the row
     * again.
     */
    private void enableRow(View row, AppCompatCheckBox checkBox) {
        row.setEnabled(true);
        checkBox.setEnabled(true);
    }

    /**
     * Matches on the V3_id column and returns the first hit, or null when there is none. The row
     * builders treat null as nothing stored and leave each checkbox as the layout made it.
     */
    private LessonDetailDB findLessonDetailDB(String dbId) {
        List<LessonDetailDB> lessonDetailDBList = lessonDetailDao.queryBuilder().where(LessonDetailDBDao.Properties.V3_id.eq(dbId)).list();
        if (lessonDetailDBList.size() == 0) {
            return null;
        } else {
            return lessonDetailDBList.get(0);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflater has to exist before onCreateDialog, which runs after this and inflates
        // every row with it.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        networkInteractor = new ConnectivityInteractor(app.getApplicationContext());
        // Takes a single connectivity snapshot for the life of the dialog.
        networkAvailable = networkInteractor.getNetworkState().isConnected();
        Log.d("download", "     network state:      " + networkInteractor.getNetworkState().getNetworkType());
    }

    /**
     * Queues one file task and drives its row's bar from the OkDownload callbacks. On a COMPLETED
     * end it records the file path, bumps completedCount, and when every started task has finished
     * it closes the dialog and updates the course playlist.
     */
    private void startTaskWithProgress(final ProgressBar progressBar, final DownloadTask downloadTask) {
        downloadTask.enqueue(new DownloadListener4WithSpeed() {
            private long totalLength;
            private String totalLengthKB;

            @Override
            public void taskStart(@NonNull DownloadTask task) {
            }

            @Override
            public void connectStart(@NonNull DownloadTask task, int blockIndex,
                                     @NonNull Map<String, List<String>> requestHeaderFields) {
            }

            @Override
            public void connectEnd(@NonNull DownloadTask task, int blockIndex,
                                   final int responseCode, @NonNull final Map<String, List<String>> responseHeaderFields) {
                Log.d("Connection ended", "end the connection");
            }

            @Override
            public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info,
                                  boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                // When resuming from a breakpoint the bar starts at the bytes already on disk. For
                // example, 500,000 of 2,000,000 bytes gives 0.25, which is 25 on a bar whose max
                // is 100.
                totalLength = info.getTotalLength();
                totalLengthKB = Util.humanReadableBytes(totalLength, true);
                float percent = info.getTotalOffset() / (float) totalLength;
                progressBar.setProgress((int) (percent * progressBar.getMax()));
            }

            @Override
            public void progress(@NonNull DownloadTask task, long currentOffset,
                                 @NonNull SpeedCalculator taskSpeed) {
                String humanProgressKB = Util.humanReadableBytes(currentOffset, true);
                String humanSpeedKBPS = taskSpeed.speed();

                StringBuilder progressBuilder = new StringBuilder();
                progressBuilder.append(humanProgressKB);
                progressBuilder.append("/");
                progressBuilder.append(totalLengthKB);


                // The bar follows the task's current breakpoint info rather than currentOffset,
                // and it is left unchanged when OkDownload holds no info for the task.
                BreakpointInfo info = StatusUtil.getCurrentInfo(task);
                if (info != null) {
                    float percent = info.getTotalOffset() / (float) info.getTotalLength();
                    progressBar.setProgress((int) (percent * progressBar.getMax()));
                }
            }


            @Override
            public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset,
                                      @NonNull SpeedCalculator blockSpeed) {
            }

            @Override
            public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info,
                                 @NonNull SpeedCalculator blockSpeed) {
            }

            @Override
            public void taskEnd(@NonNull DownloadTask task, EndCause cause, @Nullable Exception realCause,
                                @NonNull SpeedCalculator taskSpeed) {
                String status = cause.toString();
                String averageSpeed = taskSpeed.averageSpeed();
                // Drops any tag on the finished task before its result is recorded.
                task.setTag(null);

                // store the name and path of the file to database
                if(cause == EndCause.COMPLETED) {
                    try {
                        progressBar.setProgress(progressBar.getMax());
                        Log.d("download","EndCause.COMPLETED");
                        // Keyed by selectedLesson.getId(), the same value saveAndDownload stored
                        // as V3_id. updateDbPath matches the file-name suffix to pick the column,
                        // and it skips the update when no row exists.
                        updateDbPath(selectedLesson.getId(), task.getFilename(), task.getFile().getAbsolutePath(), downloadTask.getUrl());
                        completedCount++;
                        Log.d("download","count:   "+startedCount+"       completed:  "+completedCount);
                        // The batch is done only when every task counted in startedCount has
                        // completed; the nonzero test stops an empty count from qualifying. For
                        // example, with three files started, the third COMPLETED end makes
                        // completedCount 3 and the branch runs.
                        if(startedCount==completedCount && startedCount !=0) {
                            Log.d("download","finish all Downloads");

                            // The dialog may already have been closed by the user, so it is
                            // dismissed only while it is showing.
                            if (getDialog()!=null && getDialog().isShowing()) {
                                getDialog().dismiss();
                            }

                            // The playlist row is found by course id. If it exists, its lessons
                            // JSON array gains pendingLesson only when no entry's lesson.id equals
                            // the selected lesson's id. If it does not exist, a new playlist
                            // holding just pendingLesson is saved.
                            if(course!=null) {
                                int cid = course.getCourse_id();
                                String slug = selectedLesson.getId();

                                List<PlayListDB> playListDBList = daoSession.getPlayListDBDao().queryBuilder().where(PlayListDBDao.Properties.Course_id.eq(cid)).list();
                                if (!playListDBList.isEmpty()) {
                                    PlayListDB playListDB = playListDBList.get(0);

                                    String jsonString = playListDB.getLessons_json();
                                    Gson gson = new Gson();
                                    JsonArray playListLessonArray = gson.fromJson(jsonString,JsonArray.class);

                                    Set<String> ids = new HashSet<>();
                                    boolean contained = false;
                                    for (JsonElement object : playListLessonArray) {
                                        // Reads lesson.id from each entry, which is expected to be
                                        // an object holding a "lesson" object that has an "id".
                                        String lesson = object.getAsJsonObject().get("lesson").getAsJsonObject().get("id").getAsString();
                                        ids.add(lesson);
                                        if (lesson.equals(slug)) {
                                            contained = true;
                                        }
                                    }

                                    if (!contained) {
                                        // new lesson
                                        JsonElement jsonElement = gson.toJsonTree(pendingLesson);
                                        playListLessonArray.add(jsonElement);

                                        String updatedJson = gson.toJson(playListLessonArray);
                                        playListDB.setLessons_json(updatedJson);
                                        // Marks the playlist as available offline, but only when a
                                        // lesson was actually appended. A playlist that already
                                        // held this lesson is left untouched.
                                        playListDB.setOffline(true);
                                        daoSession.getPlayListDBDao().update(playListDB);
                                    }
                                } else {
                                    List<LibraryLesson> libraryLessonList = new ArrayList<>();
                                    libraryLessonList.add(pendingLesson);
                                    // setLessons replaces the lesson list on the same course
                                    // object the caller passed in, and the new PlayListDB is built
                                    // from that one-lesson course.
                                    course.setLessons(libraryLessonList);

                                    PlayListDB playListDB = new PlayListDB(course);
                                    playListDB.setOffline(true);
                                    daoSession.getPlayListDBDao().insertOrReplace(playListDB);
                                }
                            }
                        }
                        // Shown for every completed file, not only for the last file of the batch.
                        Toast.makeText(app, "Lesson Downloaded successfully", Toast.LENGTH_SHORT).show();
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Requests the lesson's vocabulary and stores it as JSON in the row keyed by selectedLesson's
     * id. An existing row is updated; otherwise a new row is built from lessonDetail. Failed
     * requests and empty lists leave the table untouched. saveAndDownload inserts the row before
     * calling this, so the update branch is the usual path.
     */
    private void cacheVocabulary() {
        Call<List<VocabularyWord>> lessonCall = apiController.getCP().getVocabulary(
                selectedLesson.getId()
        );

        lessonCall.enqueue(new Callback<List<VocabularyWord>>() {
            @Override
            public void onResponse(@NonNull Call<List<VocabularyWord>> call, @NonNull Response<List<VocabularyWord>> response) {
                // Retrofit delivers this callback on the Android main thread, so the DAO writes
                // and the Handler below both run there.
                if(response.isSuccessful()) {
                    List<VocabularyWord> vocabulary = response.body();
                    Gson gson = new Gson();

                    try{
                        // A null body throws here, and that exception, like any database error in
                        // this block, is printed by the catch and otherwise ignored.
                        if(vocabulary.size() >0) {
                            new TypeToken<List<VocabularyWord>>(){}.getType();
                            List<LessonDetailDB> lessonDetailDBS = lessonDetailDao.queryBuilder().where(LessonDetailDBDao.Properties.V3_id.eq(selectedLesson.getId())).list();
                            // The insert branch is reached only when no row exists for this id. It
                            // builds the full row from lessonDetail plus this vocabulary.
                            if(lessonDetailDBS.size()==0) {
                                if (lessonDetail != null) {
                                    LessonDetailDB lessonDB = new LessonDetailDB(lessonDetail, selectedLesson);

                                    lessonDB.setVocabulary_json_string(gson.toJson(vocabulary));
                                    lessonDetailDao.insertOrReplace(lessonDB);
                                } else {
                                    // retry once the lesson detail may have arrived
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (lessonDetail != null) {
                                                LessonDetailDB lessonDB = new LessonDetailDB(lessonDetail, selectedLesson);

                                                lessonDB.setVocabulary_json_string(gson.toJson(vocabulary));
                                                lessonDetailDao.insertOrReplace(lessonDB);
                                            }
                                        }
                                    }, 2500);
                                }
                            } else {
                                // Updating touches only the vocabulary column, so paths and the
                                // other JSON columns in the row keep their values.
                                LessonDetailDB lessonDetailDB = lessonDetailDBS.get(0);
                                lessonDetailDB.setVocabulary_json_string(gson.toJson(vocabulary));
                                lessonDetailDao.update(lessonDetailDB);
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(@NonNull Call<List<VocabularyWord>> call, @NonNull Throwable t) {

            }
        });
    }
    /**
     * Same store-or-insert flow as cacheVocabulary, applied to the dialogue groups inside the
     * response. A null body or a null dialogue list throws into the catch and nothing is stored.
     */
    private void cacheDialogue() {
        Call<AllDialogues> lessonCall = apiController.getCP().getDialogue(
                selectedLesson.getId()
        );

        lessonCall.enqueue(new Callback<AllDialogues>() {
            @Override
            public void onResponse(@NonNull Call<AllDialogues> call, @NonNull Response<AllDialogues> response) {
                if(response.isSuccessful()) {
                    AllDialogues allDialogues = response.body();
                    try{
                        if(allDialogues.dialogue.size() >0) {

                            new TypeToken<List<DialogueGroup>>(){}.getType();
                            List<DialogueGroup> dialogueGroups = allDialogues.dialogue;

                            List<LessonDetailDB> lessonDetailDBS = lessonDetailDao.queryBuilder().where(LessonDetailDBDao.Properties.V3_id.eq(selectedLesson.getId())).list();
                            if(lessonDetailDBS.size()==0) {
                                if (lessonDetail != null) {
                                    LessonDetailDB lessonDB = new LessonDetailDB(lessonDetail, selectedLesson);
                                    lessonDB.setDialogue_json_string(new Gson().toJson(dialogueGroups));
                                    lessonDetailDao.insertOrReplace(lessonDB);
                                } else {
                                    // retry once the lesson detail may have arrived
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (lessonDetail != null) {
                                                LessonDetailDB lessonDB = new LessonDetailDB(lessonDetail, selectedLesson);
                                                lessonDB.setDialogue_json_string(new Gson().toJson(dialogueGroups));
                                                lessonDetailDao.insertOrReplace(lessonDB);
                                            }
                                        }
                                    }, 2500);
                                }
                            } else {
                                // Writes only the dialogue column of the existing row.
                                LessonDetailDB lessonDetailDB = lessonDetailDBS.get(0);
                                lessonDetailDB.setDialogue_json_string(new Gson().toJson(dialogueGroups));
                                lessonDetailDao.update(lessonDetailDB);
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AllDialogues> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * Same store-or-insert flow as cacheVocabulary, applied to the expansion list. A null body
     * throws into the catch, and an empty list stores nothing.
     */
    private void cacheExpansion() {
        Call<List<ExpansionObject>> lessonCall = apiController.getCP().getExpansion(
                selectedLesson.getId()
        );

        lessonCall.enqueue(new Callback<List<ExpansionObject>>() {
            @Override
            public void onResponse(@NonNull Call<List<ExpansionObject>> call, @NonNull Response<List<ExpansionObject>> response) {
                if(response.isSuccessful()) {
                    List<ExpansionObject> expansion = response.body();
                    try{
                        if(expansion.size() >0) {

                            List<LessonDetailDB> lessonDetailDBS = lessonDetailDao.queryBuilder().where(LessonDetailDBDao.Properties.V3_id.eq(selectedLesson.getId())).list();
                            if(lessonDetailDBS.size()==0) {
                                if (lessonDetail != null) {
                                    LessonDetailDB lessonDB = new LessonDetailDB(lessonDetail, selectedLesson);
                                    lessonDB.setExpansion_json_string(new Gson().toJson(expansion));
                                    lessonDetailDao.insertOrReplace(lessonDB);
                                } else {
                                    // retry once the lesson detail may have arrived
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (lessonDetail != null) {
                                                LessonDetailDB lessonDB = new LessonDetailDB(lessonDetail, selectedLesson);
                                                lessonDB.setExpansion_json_string(new Gson().toJson(expansion));
                                                lessonDetailDao.insertOrReplace(lessonDB);
                                            }
                                        }
                                    }, 2500);
                                }
                            } else {
                                // Writes only the expansion column of the existing row.
                                LessonDetailDB lessonDetailDB = lessonDetailDBS.get(0);
                                lessonDetailDB.setExpansion_json_string(new Gson().toJson(expansion));
                                lessonDetailDao.update(lessonDetailDB);
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<ExpansionObject>> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * Follows the other cache methods, except that it tests the body for null explicitly and
     * stores a single grammar group rather than the whole list.
     */
    private void cacheGrammar() {
        Call<List<GrammarGroup2>> lessonCall = apiController.getCP().getGrammar(
                selectedLesson.getId()
        );

        lessonCall.enqueue(new Callback<List<GrammarGroup2>>() {
            @Override
            public void onResponse(@NonNull Call<List<GrammarGroup2>> call, @NonNull Response<List<GrammarGroup2>> response) {
                if(response.isSuccessful()) {
                    List<GrammarGroup2> grammar = response.body();
                    if (grammar != null) {
                        try{
                            if(grammar.size() >0) {
                                // Only element 0 is serialized, so any further groups in the
                                // response are not kept.
                                GrammarGroup2 data = grammar.get(0);

                                List<LessonDetailDB> lessonDetailDBS = lessonDetailDao.queryBuilder().where(LessonDetailDBDao.Properties.V3_id.eq(selectedLesson.getId())).list();
                                // A row that the earlier cache callbacks or saveAndDownload
                                // already inserted is updated here instead of being replaced.
                                if(lessonDetailDBS.isEmpty()) {
                                    if (lessonDetail != null) {
                                        LessonDetailDB lessonDB = new LessonDetailDB(lessonDetail, selectedLesson);
                                        lessonDB.setGrammar_json_string(new Gson().toJson(data));
                                        lessonDetailDao.insertOrReplace(lessonDB);
                                    } else {
                                        // retry once the lesson detail may have arrived
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (lessonDetail != null) {
                                                    LessonDetailDB lessonDB = new LessonDetailDB(lessonDetail, selectedLesson);
                                                    lessonDB.setGrammar_json_string(new Gson().toJson(data));
                                                    lessonDetailDao.insertOrReplace(lessonDB);
                                                }
                                            }
                                        }, 2500);
                                    }
                                } else {
                                    LessonDetailDB lessonDetailDB = lessonDetailDBS.get(0);
                                    lessonDetailDB.setGrammar_json_string(new Gson().toJson(data));
                                    lessonDetailDao.update(lessonDetailDB);
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<GrammarGroup2>> call, @NonNull Throwable t) {

            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Uses the activity as the builder context, so it has to be called while the fragment is
        // attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Download Manager");

        // The container found here is the field that the row builders, fetchLessonDetail and
        // enqueueCheckedDownloads all read.
        View fillerView = inflater.inflate(R.layout.dialog_download,null);
        container = fillerView.findViewById(R.id.dialog_download_container);

        if (selectedLesson==null){

            // no dialog exists yet here: onResume closes it once it does

        } else if(selectedLesson.getMp3_dialogue()!=null&&!selectedLesson.getMp3_dialogue().equals("") &&
                selectedLesson.getMp3_public()!=null&&!selectedLesson.getMp3_public().equals("") &&
                selectedLesson.getMp3_private()!=null&&!selectedLesson.getMp3_private().equals("") &&
                selectedLesson.getVideo()!=null&&!selectedLesson.getVideo().equals("")
        ){

            // fetchLessonDetail clears the container and shows its loading row straight away, so
            // the rows drawn here are replaced until the detail arrives and populateFromDetail
            // rebuilds them.
            populateFromLesson(selectedLesson);
            fetchLessonDetail(selectedLesson);

        } else {
            fetchLessonDetail(selectedLesson);

            if(selectedLesson.getVideo()!=null && !selectedLesson.getVideo().equals("")) {
                fetchLessonDetail(selectedLesson);
            }
        }


        // Every path through the branches above calls fetchLessonDetail, except when
        // selectedLesson is null.
        builder.setView(fillerView);
        // A null listener here, with the real listener attached in onShow, stops AlertDialog from
        // closing itself on Download, so the dialog stays open while the bars show progress.
        builder.setPositiveButton("Download", null);
        // Cancel has no work of its own; AlertDialog closes the dialog after the callback returns.
        builder.setNegativeButton("Cancel", DownloadDialog::onCancelClicked);
        builder.setNeutralButton("Manage", this::openDownloadManager);

        AlertDialog alertDialog = builder.create();
        // The positive button exists only once the dialog is shown, so its listener can only be
        // set from this callback.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled at the first tap so a second tap cannot start another batch.
                        // Nothing in this class enables it again.
                        positiveButton.setEnabled(false);
                        // Uses the detail if it has already arrived. Otherwise it requests the
                        // detail first and continues in onDetailForSave.
                        if(lessonDetail!=null) {
                            saveAndDownload(lessonDetail,selectedLesson);
                        } else {

                            fetchDetailAndSave(selectedLesson);
                        }
                    }
                });
            }
        });
        return alertDialog;
    }

    /**
     * Requests the detail by slug on the io scheduler and handles the result on the main thread.
     * An error is only printed, and the Download button stays disabled.
     */
    private void fetchDetailAndSave(LibraryLesson pendingLesson) {
        saveDisposable = new ChinesePodAPIController().getCP()
                .getLessonDetailRx(pendingLesson.getSlug())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lessonDetail -> onDetailForSave(pendingLesson, lessonDetail), DownloadDialog::printError);
    }

    /**
     * Stores the detail in the field, because enqueueCheckedDownloads later reads URLs from
     * lessonDetail rather than from this parameter.
     */
    private void onDetailForSave(LibraryLesson v3Lesson, LessonDetail detail) throws Exception {
        lessonDetail = detail;
        // A detail without sources ends the flow here with a toast and a dismissal, so nothing is
        // stored, cached or downloaded.
        if(lessonDetail.getSources() == null)
        {
            Toast.makeText(getContext(),"No video link avaialable",Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        saveAndDownload(lessonDetail, v3Lesson);
    }

    private static void printError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
    }

    /**
     * Inserts a lesson row keyed by fallbackV3's id only when none exists; an existing row keeps
     * its stored paths. The row must exist before the downloads start, because updateDbPath and
     * the cache update branches only modify a row and never create one. The four caches, the image
     * and the file downloads then run asynchronously, with no ordering between them.
     */
    private void saveAndDownload(LessonDetail detail, LibraryLesson fallbackV3) {
        List<LessonDetailDB> dbLessons = lessonDetailDao.queryBuilder().where(LessonDetailDBDao.Properties.V3_id.eq(fallbackV3.getId())).list();

        if(dbLessons.size() == 0){
            // insert
            LessonDetailDB lessonDB = new LessonDetailDB(detail, fallbackV3);
            lessonDetailDao.insertOrReplace(lessonDB);
        }

        cacheVocabulary();
        cacheDialogue();
        cacheExpansion();
        cacheGrammar();

        downloadImage(fallbackV3);

        enqueueCheckedDownloads();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike in onCreateDialog, getDialog() can return the dialog by this point, so this is
        // where a fragment opened without a lesson closes itself.
        if (selectedLesson==null && getDialog()!=null ) {
            getDialog().dismiss();
        }
    }

    /**
     * Cancels the detail requests from fetchLessonDetail and fetchDetailAndSave if they are still
     * running. Downloads already
     * enqueued keep going.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(disposable!=null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if(saveDisposable!=null && !saveDisposable.isDisposed()) {
            saveDisposable.dispose();
        }
    }

    /**
     * Saves the lesson image under Image/ in the app's internal files directory and records its
     * path through the _IMG.jpg suffix. This task is not counted in startedCount, so it neither
     * delays nor triggers the batch finish. Any exception, for example a null image field reaching
     * getImageUrl, is printed and the image is skipped.
     */
    private void downloadImage(LibraryLesson v3Lesson) {
        try {
            File file = new File(getContext().getFilesDir()+"/Image/");
            Log.d("download", "Image Download path  :   "+file.getAbsolutePath());
            // mkdirs also creates any missing parent directories.
            if(!file.exists()){
                file.mkdirs();
            }

            // The millisecond stamp makes each name unique; for example, a video value of abc at
            // 1700000000000 gives v3id_abc_1700000000000_IMG.jpg. The _IMG.jpg ending is what
            // updateDbPath matches.
            String fileName = "v3id_"+ v3Lesson.getVideo() +"_"+System.currentTimeMillis()+"_IMG.jpg";
            String url = getImageUrl(v3Lesson);




        // Progress callbacks come at most about every 16 ms. With pass-if-completed off,
        // OkDownload downloads again rather than ending at once for a file it has already
        // finished.
        DownloadTask task = new DownloadTask.Builder(url,file)
                .setFilename(fileName)
                .setMinIntervalMillisCallbackProcess(16)
                .setPassIfAlreadyCompleted(false)
                .build();

        task.enqueue(new DownloadListener4WithSpeed() {
            @Override
            public void taskStart(@NonNull DownloadTask task) {
            }

            @Override
            public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
            }

            @Override
            public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
            }

            @Override
            public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {

            }

            @Override
            public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
            }

            @Override
            public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {
            }

            @Override
            public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {

            }

            @Override
            public void taskEnd(@NonNull DownloadTask task, EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
                if(cause == EndCause.COMPLETED){
                    Log.d("download", "lesson image download completed");
                    // Records the path under the lesson's id; the url passed here is not stored,
                    // because only the video suffixes save a source URL.
                    updateDbPath(v3Lesson.getId(), task.getFilename(), task.getFile().getAbsolutePath(), url);
                }
            }
        });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Free bytes on the volume that holds the external files directory, found as block size times
     * available blocks. For example, 4096-byte blocks with 1,000,000 blocks free give
     * 4,096,000,000. The older branch casts each int to long before multiplying, so the product
     * cannot overflow an int.
     */
    private long getAvailableBytes() {
        long availableSize = -1L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            android.os.StatFs stat = new android.os.StatFs(
                    getContext().getExternalFilesDir(null).getPath());
            availableSize = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            android.os.StatFs stat = new android.os.StatFs(
                    getContext().getExternalFilesDir(null).getPath());
            availableSize = (long) stat.getBlockSize() * (long)stat.getAvailableBlocks();
        }
        return availableSize;
    }

    /**
     * Turns each checked, enabled row into a download task and sets its bar spinning. It then
     * probes every file size off the main thread and leaves the decision to start to
     * checkSpaceAndStart.
     */
    private void enqueueCheckedDownloads(){
        // The container is empty, for example, after onDetailError cleared it. In that case
        // nothing is queued and startedCount stays 0.
        if(container.getChildCount()==0) {
            return;
        }
        DownloadTask task;

        View item;
        final ArrayList<DownloadItem> downloadItems = new ArrayList<>();
        DownloadItem downloadItem;
        for(int i = 0; i < container.getChildCount(); i++) {
            item = container.getChildAt(i);
            AppCompatCheckBox checkBox = item.findViewById(R.id.checkbox);
            ProgressBar progressBar = item.findViewById(R.id.progress);
            // A row without a checkbox is skipped, as is an unticked row or a disabled row whose
            // file is already on disk.
            if(checkBox==null || !checkBox.isChecked() || !checkBox.isEnabled()){
                continue;
            }
            char theTag = (char) item.getTag();
            String fileName = "";
            String url = "";
            switch (theTag){
                // The extension is the text after the last dot of the URL, so an .m3u8 link gives
                // a _VIDEO.m3u8 name and an .mp4 link gives _VIDEO.mp4. These are the two video
                // endings updateDbPath recognizes.
                case videoTag:
                    app.appComponent.getVideoDownloadQuality();
                    String videoUrl = lessonDetail.sources.mp4.simplified;
                    String extension = videoUrl.substring(videoUrl.lastIndexOf(".")+1);
                    fileName = "v3id_"+selectedLesson.getV3_id()+"_"+System.currentTimeMillis()+"_VIDEO."+ extension;
                    url = lessonDetail.sources.mp4.simplified;
                    break;
                // A value without "http" in it is treated as a file name relative to the lesson's
                // folder. For example, a.mp3 becomes s3ContentsUrl followed by id/hash_code/a.mp3.
                case lessonTag:
                    fileName = "v3id_"+selectedLesson.getV3_id()+"_"+System.currentTimeMillis()+"_LESSON.mp3";
                    if(lessonDetail!=null) {
                        url = lessonDetail.getMp3_public();
                    }else{
                        url = selectedLesson.getMp3_public();
                    }
                    if(!url.contains("http")){
                        url = ApiConfig.s3ContentsUrl + selectedLesson.getId() + "/"+selectedLesson.getHash_code()+"/" + url;
                    }
                    break;
                // Tested before lessonTag in updateDbPath's chain, because
                // _HIGH_QUALITY_LESSON.mp3 also ends with _LESSON.mp3.
                case highQualityTag:
                    fileName = "v3id_" + selectedLesson.getV3_id() + "_" + System.currentTimeMillis() + "_HIGH_QUALITY_LESSON.mp3";
                    if (lessonDetail != null) {
                        url = lessonDetail.getMp3_thefix();
                    } else {
                        url = selectedLesson.getMp3_thefix();
                    }
                    if (!url.contains("http")) {
                        url = ApiConfig.s3ContentsUrl + selectedLesson.getId() + "/"+selectedLesson.getHash_code()+"/" + url;
                    }
                    break;
                // Dialogue and review URLs are used exactly as given, without the relative-path
                // prefix applied to the two lesson audio files.
                case dialogueTag:
                    fileName = "v3id_"+selectedLesson.getV3_id()+"_"+System.currentTimeMillis()+"_DIALOGUE.mp3";
                    if(lessonDetail!=null) {
                        url = lessonDetail.getDialogue_mp3();
                    }else{
                        url = selectedLesson.getDialogue_mp3();
                    }
                    break;
                case reviewTag:
                    fileName = "v3id_"+selectedLesson.getV3_id()+"_"+System.currentTimeMillis()+"_REVIEW.mp3";
                    if(lessonDetail!=null) {
                        url = lessonDetail.getReview_mp3();
                    }else{
                        url = selectedLesson.getReview_mp3();
                    }
                    break;
            }

            // A null task means the target file already exists. It is not counted in startedCount,
            // so the finish check waits only for tasks that were created.
            task = createDownloadTask(fileName,url);
            if (task == null) {
                continue;
            }
            //increase number of downloads involved
            startedCount++;
            downloadItem = new DownloadItem(task,progressBar);

            downloadItems.add(downloadItem);
        }

        // Free space is read once, before any probing, and compared later against the sum of all
        // probed sizes.
        final long maxAvaialbleSize = getAvailableBytes();

        //prepare first
        for(DownloadItem it:downloadItems){
            // Bars spin while the sizes are probed, because no total is known until every probe
            // has returned.
            it.progressBar.setIndeterminate(true);
            it.progressBar.setVisibility(View.VISIBLE);
        }


        // flatMap runs one blocking probeFileSize per item on the io scheduler, and each size is
        // added on the main thread. onComplete calls checkSpaceAndStart once every probe has
        // emitted. An error ends the stream in ignoreError, in which case checkSpaceAndStart is
        // never called and the bars keep spinning.
        final ArrayList<Long> progressSizes = new ArrayList<>();
        // probe all file sizes, then start only if there is enough free space
        Observable.fromIterable(downloadItems)
                .flatMap(DownloadDialog::probeFileSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(size -> collectSize(progressSizes,size),
                        DownloadDialog::ignoreError,
                        () -> checkSpaceAndStart(progressSizes,maxAvaialbleSize,downloadItems)
                );

    }

    /**
     * Files go to "Podcasts/LessonApp/" under the app's external files directory, with one
     * connection per file. Returns null when a file of this name already exists in that folder;
     * the caller skips it.
     */
    private DownloadTask createDownloadTask(String fileName, String url){
        // Files are written under the app's external files directory, the same volume
        // getAvailableBytes measures.
        File folder = new File(getContext().getExternalFilesDir(null), "Podcasts/LessonApp/");
        Log.d("download", folder.getAbsolutePath());
        // Check if file already exists
        File thefile = new File(folder, fileName);
        // The name is matched exactly, including the millisecond stamp built into it by
        // enqueueCheckedDownloads.
        if (thefile.exists()) {
            Toast.makeText(getContext(), "File already downloaded: " + fileName, Toast.LENGTH_SHORT).show();
            Log.d("download", "File already exists: " + thefile.getAbsolutePath());
            return null;
        }

        // Uses the same callback interval and pass-if-completed setting as the image task.
        DownloadTask task =  new DownloadTask.Builder(url,folder).setFilename(fileName).setConnectionCount(1).setMinIntervalMillisCallbackProcess(16)
                .setPassIfAlreadyCompleted(false).build();
        return task;
    }

    /**
     * Sets a bar's starting value before its task runs: full when OkDownload reports the task
     * COMPLETED, then from any stored breakpoint info, which overrides the full value when both
     * exist. For example, 3 MB done of 12 MB sets a quarter of the bar's max.
     */
    private void initProgress(ProgressBar progressBar, DownloadTask task) {
        if (StatusUtil.getStatus(task) == StatusUtil.Status.COMPLETED) {
            progressBar.setProgress(progressBar.getMax());
        }

        BreakpointInfo info = StatusUtil.getCurrentInfo(task);
        if (info != null) {
            Log.d("download", "init status with:    " + info.toString());
            float percent = info.getTotalOffset() / (float) info.getTotalLength();
            progressBar.setProgress((int) (percent * progressBar.getMax()));
        }
    }

    /**
     * Sums the probed sizes; files whose size could not be read add nothing, because collectSize
     * dropped them. Every task starts only when available is strictly greater than the total. For
     * example, 500 MB free against a 480 MB total starts the batch, while 480 against 480 does
     * not.
     */
    private void checkSpaceAndStart(ArrayList<Long> sizes, long available, ArrayList<DownloadItem> items) throws Exception {
        long total = 0;
        for(long s:sizes) {
            Log.d("download", "one size :   "+s);
            total+=s;
        }
        Log.d("download", "total size   :   "+total);
        Log.d("download", "available size   :   "+available);
        if(available>total) {
        for(DownloadItem item: items){
            item.progressBar.setIndeterminate(false);

            // The bar must leave indeterminate mode before initProgress sets a value, or the value
            // would not show.
            initProgress(item.progressBar, item.task);

            startTaskWithProgress(item.progressBar,item.task);
        }
        }else{
            // The alert is shown only if the dialog was still open. If the user has already closed
            // it, no message appears.
            if(getDialog().isShowing()){
                getDialog().dismiss();

                // show error message.
                Alerter.create(getActivity())
                        .setTitle("Download Fail")
                        .setText("No Enough Space\n" +
                                "Total files size : "+Util.humanReadableBytes(total,false)+
                                "\nAvailable space : "+Util.humanReadableBytes(available,false))
                        .setBackgroundColorRes(R.color.red)
                        .enableSwipeToDismiss()
                        .show();
            }
        }
    }

    /**
     * -1 marks a size that could not be read, so it stays out of the list and out of the total.
     */
    private static void collectSize(ArrayList<Long> finalSizes, Long size) throws Exception {
        if(size!=-1){
            finalSizes.add(size);
        }
    }

    /**
     * Runs on an io thread inside flatMap. It connects to the task URL and reads the
     * Content-Length header as the file size. A missing header makes parseLong throw, which the
     * catch turns into -1.
     */
    private static ObservableSource<Long> probeFileSize(DownloadItem item) throws Exception {
        URLConnection conn = null;
        try {
            URL url = new URL(item.task.getUrl());
            conn = url.openConnection();
            conn.connect();
            return Observable.just(Long.parseLong(conn.getHeaderField("content-length")));
        } catch (Exception e) {
            // an unknown size counts as -1 (left out of the sum) rather than ending the batch
            return Observable.just(-1L);
        } finally {
            // Only HTTP connections can be disconnected. The response body is never read; only the
            // headers are used.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }

    /**
     * Bound to the Manage button. AlertDialog closes the dialog after the navigation call returns.
     */
    private void openDownloadManager(final DialogInterface dialog, final int which){
        NavigationKt.navigateToDownloads(getContext());
    }

    /**
     * A no-op that exists only to give the Cancel button a listener; the dialog still closes.
     */
    private static void onCancelClicked(final DialogInterface dialog, final int which){

    }

    /**
     * Finds the lesson row by v3Id and fills the one path column chosen by the file-name suffix;
     * when no row exists it does nothing. Only the two video endings also store the source URL.
     */
    private void updateDbPath(String v3Id, String fileName, String filePath, String url) {
        List<LessonDetailDB> lessonDetailDBS = lessonDetailDao.queryBuilder().where(LessonDetailDBDao.Properties.V3_id.eq(v3Id)).list();
        if(!lessonDetailDBS.isEmpty()) {
            LessonDetailDB detailDB = lessonDetailDBS.get(0);

            if(fileName.endsWith("_VIDEO.mp4")){
                detailDB.setVideoPath(filePath);
                detailDB.setVideoSourceUrl(url);
            }

            if(fileName.endsWith("_VIDEO.m3u8")){
                detailDB.setVideoPath(filePath);
                detailDB.setVideoSourceUrl(url);
            }else if(fileName.endsWith("_HIGH_QUALITY_LESSON.mp3")){
                detailDB.setHigh_quality_mp3(filePath);
            }else if(fileName.endsWith("_LESSON.mp3")){
                detailDB.setLessonPath(filePath);
            }else if(fileName.endsWith("_DIALOGUE.mp3")){
                detailDB.setDialoguePath(filePath);
            }else if(fileName.endsWith("_REVIEW.mp3")){
                detailDB.setReviewPath(filePath);
            }else if(fileName.endsWith("_IMG.jpg")) {
                detailDB.setImgPath(filePath);
            }
            // Written back even when no suffix matched; in that case the row is saved unchanged.
            lessonDetailDao.update(detailDB);
        }
    }

    /**
     * Replaces the rows with a single loading row and requests the detail by slug. The result goes
     * to onDetailLoaded, which rebuilds the rows, or to onDetailError, which leaves the container
     * empty. Each call overwrites disposable with the newest subscription.
     */
    private void fetchLessonDetail(LibraryLesson pendingLesson) {
        String lessonSlug = pendingLesson.getSlug();

        container.removeAllViews();

        View loadingItem = inflater.inflate(R.layout.dialog_loading_item, null);
        container.addView(loadingItem);

        ChinesePodAPIController controller = new ChinesePodAPIController();
        disposable = controller.getCP()
                .getLessonDetailRx(lessonSlug)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(DownloadDialog::logDetail)
                .doOnError(DownloadDialog::logFetchError)
                .subscribe(this::onDetailLoaded, this::onDetailError);
    }

    private static void logDetail(LessonDetail json) throws Exception {
        Log.d("Debug", "Received JSON Object: " + json.toString());
    }

    private static void logFetchError(Throwable throwable) throws Exception {
        Log.e("Error", "Error before subscription", throwable);
    }

    /**
     * The detail is stored before the rows are built, so the Download button can use it without a
     * second request even if building the rows fails.
     */
    private void onDetailLoaded(LessonDetail detail) throws Exception {
        lessonDetail = detail;
        Log.d("Debug", "Assigned lessonDetail: " + lessonDetail);
        try {
            populateFromDetail(lessonDetail);
        } catch (Exception ex) {
            Log.e("Error", "Error in updateAvailableTracks", ex);
        }
    }

    /**
     * Clearing also removes the loading row, so enqueueCheckedDownloads returns at once and the
     * dialog offers nothing to download.
     */
    private void onDetailError(Throwable throwable) throws Exception {
        container.removeAllViews();
        Log.e("Error", "Subscription Error", throwable);
    }

    /**
     * Receives a stream error from the size probing and does nothing with it.
     */
    private static void ignoreError(Throwable throwable) throws Exception {

    }

    /**
     * Builds up to five rows, one per non-empty media field of the detail, in the order video,
     * high quality, radio, dialogue and review. A row is checked and disabled when the stored path
     * points to an existing file, and unchecked and enabled otherwise. With no stored row, each
     * checkbox keeps its layout default.
     */
    private void populateFromDetail(LessonDetail lessonDetail) {
        container.removeAllViews();

        // The stored row is looked up with the same id that saveAndDownload and updateDbPath use
        // as the key.
        LessonDetailDB lessonDetailDB = findLessonDetailDB(selectedLesson.getId());

        if (lessonDetail.getSources() != null && !lessonDetail.getSources().equals("")) {
            View newItem = inflater.inflate(R.layout.dialog_download_item,null);
            newItem.setTag(videoTag);
            TextView newItemTitle = newItem.findViewById(R.id.title);
            AppCompatCheckBox newItemCheckbox = newItem.findViewById(R.id.checkbox);
            newItemTitle.setText("Video");

            if(lessonDetailDB!=null) {
                // The video row's state comes from the stored videoPath, which updateDbPath fills
                // for both the .mp4 and the .m3u8 endings.
                if (lessonDetailDB.getVideoPath() != null && !lessonDetailDB.getVideoPath().equals("")) {
                    File file = new File(lessonDetailDB.getVideoPath());
                    if (file.exists()) {
                        newItemCheckbox.setChecked(true);
                        disableRow(newItem, newItemCheckbox);
                    } else {
                        // file not found,
                        newItemCheckbox.setChecked(false);
                        enableRow(newItem, newItemCheckbox);
                    }
                } else {
                    // file not downloaded
                    newItemCheckbox.setChecked(false);
                    enableRow(newItem, newItemCheckbox);
                }
            }

            // Tapping anywhere on the row flips its checkbox. A disabled row ignores the tap, so
            // rows whose files are already on disk cannot be changed.
            newItem.setOnClickListener(v -> toggleDetailVideo(newItemCheckbox, v));
            // This listener runs on every change, including the changes made by the row click
            // above.
            newItemCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onDetailVideoChecked(newItemCheckbox, buttonView, isChecked));

            container.addView(newItem);
        }

        // Rows are added in the order the container will list them, with high quality placed
        // before radio quality.
        if (lessonDetail.getMp3_thefix() != null && !lessonDetail.getMp3_thefix().equals("")) {
            View newItem = inflater.inflate(R.layout.dialog_download_item,null);
            newItem.setTag(highQualityTag);
            TextView newItemTitle = newItem.findViewById(R.id.title);
            AppCompatCheckBox newItemCheckbox = newItem.findViewById(R.id.checkbox);
            newItemTitle.setText("High Quality Audio");

            if(lessonDetailDB!=null) {
                if (lessonDetailDB.getHigh_quality_mp3() != null && !lessonDetailDB.getHigh_quality_mp3().equals("")) {
                    File file = new File(lessonDetailDB.getHigh_quality_mp3());
                    if (file.exists()) {
                        newItemCheckbox.setChecked(true);
                        disableRow(newItem, newItemCheckbox);
                    } else {
                        // file not found,
                        newItemCheckbox.setChecked(false);
                        enableRow(newItem, newItemCheckbox);
                    }
                } else {
                    // file not downloaded
                    newItemCheckbox.setChecked(false);
                    enableRow(newItem, newItemCheckbox);
                }
            }


            newItem.setOnClickListener(v -> toggleDetailHighQuality(newItemCheckbox, v));
            newItemCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onDetailHighQualityChecked(newItemCheckbox, buttonView, isChecked));

            container.addView(newItem);
        }

        if (lessonDetail.getMp3_public() != null && !lessonDetail.getMp3_public().equals("")) {
            View newItem = inflater.inflate(R.layout.dialog_download_item,null);
            newItem.setTag(lessonTag);
            TextView newItemTitle = newItem.findViewById(R.id.title);
            AppCompatCheckBox newItemCheckbox = newItem.findViewById(R.id.checkbox);
            newItemTitle.setText("Radio Quality Audio");

            if(lessonDetailDB!=null) {
                if (lessonDetailDB.getLessonPath() != null && !lessonDetailDB.getLessonPath().equals("")) {
                    File file = new File(lessonDetailDB.getLessonPath());
                    if (file.exists()) {
                        newItemCheckbox.setChecked(true);
                        disableRow(newItem, newItemCheckbox);
                    } else {
                        // file not found,
                        newItemCheckbox.setChecked(false);
                        enableRow(newItem, newItemCheckbox);
                    }
                } else {
                    // file not downloaded
                    newItemCheckbox.setChecked(false);
                    enableRow(newItem, newItemCheckbox);
                }
            }

            newItem.setOnClickListener(v -> toggleDetailRadio(newItemCheckbox, v));
            newItemCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onDetailRadioChecked(newItemCheckbox, buttonView, isChecked));

            container.addView(newItem);
        }

        if (lessonDetail.getDialogue_mp3() != null && !lessonDetail.getDialogue_mp3().equals("")) {
            View newItem = inflater.inflate(R.layout.dialog_download_item,null);
            newItem.setTag(dialogueTag);
            TextView newItemTitle = newItem.findViewById(R.id.title);
            AppCompatCheckBox newItemCheckbox = newItem.findViewById(R.id.checkbox);
            newItemTitle.setText("Dialogue");

            if(lessonDetailDB!=null) {
                if (lessonDetailDB.getDialoguePath() != null && !lessonDetailDB.getDialoguePath().equals("")) {
                    File file = new File(lessonDetailDB.getDialoguePath());
                    if (file.exists()) {
                        newItemCheckbox.setChecked(true);
                        disableRow(newItem, newItemCheckbox);
                    } else {
                        // file not found,
                        newItemCheckbox.setChecked(false);
                        enableRow(newItem, newItemCheckbox);
                    }
                } else {
                    // file not downloaded
                    newItemCheckbox.setChecked(false);
                    enableRow(newItem, newItemCheckbox);
                }
            }

            newItem.setOnClickListener(v -> toggleDetailDialogue(newItemCheckbox, v));
            newItemCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onDetailDialogueChecked(newItemCheckbox, buttonView, isChecked));

            container.addView(newItem);
        }

        if (lessonDetail.getReview_mp3() != null && !lessonDetail.getReview_mp3().equals("")) {
            View newItem = inflater.inflate(R.layout.dialog_download_item,null);
            newItem.setTag(reviewTag);
            TextView newItemTitle = newItem.findViewById(R.id.title);
            AppCompatCheckBox newItemCheckbox = newItem.findViewById(R.id.checkbox);
            newItemTitle.setText("Vocabulary Review");

            if(lessonDetailDB!=null) {
                if (lessonDetailDB.getReviewPath() != null && !lessonDetailDB.getReviewPath().equals("")) {
                    File file = new File(lessonDetailDB.getReviewPath());
                    if (file.exists()) {
                        newItemCheckbox.setChecked(true);
                        disableRow(newItem, newItemCheckbox);
                    } else {
                        // file not found,
                        newItemCheckbox.setChecked(false);
                        enableRow(newItem, newItemCheckbox);
                    }
                } else {
                    // file not downloaded
                    newItemCheckbox.setChecked(false);
                    enableRow(newItem, newItemCheckbox);
                }
            }

            newItem.setOnClickListener(v -> toggleDetailReview(newItemCheckbox, v));
            newItemCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onDetailReviewChecked(newItemCheckbox, buttonView, isChecked));

            container.addView(newItem);
        }
    }

    /**
     * Same row layout as populateFromDetail, but the media fields are read from the lesson object,
     * and the stored row is looked up using the lesson's getVideo() value as the V3_id.
     */
    private void populateFromLesson(LibraryLesson lessonDetail) {

        container.removeAllViews();

        LessonDetailDB lessonDetailDB = findLessonDetailDB(lessonDetail.getVideo());

        // A row appears only for a media field that is neither null nor empty.
        if (lessonDetail.getVideo() != null && !lessonDetail.getVideo().equals("")) {
            View newItem = inflater.inflate(R.layout.dialog_download_item,null);
            newItem.setTag(videoTag);
            TextView newItemTitle = newItem.findViewById(R.id.title);
            AppCompatCheckBox newItemCheckbox = newItem.findViewById(R.id.checkbox);

            newItemTitle.setText("Video");

            if(lessonDetailDB!=null) {
                // This video row's state comes from the stored row's getVideo() value, which is
                // treated as a file path.
                if (lessonDetailDB.getVideo() != null && !lessonDetailDB.getVideo().equals("")) {
                    File file = new File(lessonDetailDB.getVideo());
                    if (file.exists()) {
                        newItemCheckbox.setChecked(true);
                        disableRow(newItem, newItemCheckbox);
                    } else {
                        // file not found,
                        newItemCheckbox.setChecked(false);
                        enableRow(newItem, newItemCheckbox);

                    }
                } else {
                    // file not downloaded
                    newItemCheckbox.setChecked(false);
                    enableRow(newItem, newItemCheckbox);

                }
            }

            newItem.setOnClickListener(v -> toggleLessonVideo(newItemCheckbox, v));
            newItemCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onLessonVideoChecked(newItemCheckbox, buttonView, isChecked));

            container.addView(newItem);
        }

        if (lessonDetail.getMp3_thefix() != null && !lessonDetail.getMp3_thefix().equals("")) {
            View newItem = inflater.inflate(R.layout.dialog_download_item,null);
            newItem.setTag(highQualityTag);
            TextView newItemTitle = newItem.findViewById(R.id.title);
            AppCompatCheckBox newItemCheckbox = newItem.findViewById(R.id.checkbox);
            newItemTitle.setText("High Quality Audio");

            if(lessonDetailDB!=null) {
                if (lessonDetailDB.getHigh_quality_mp3() != null && !lessonDetailDB.getHigh_quality_mp3().equals("")) {
                    File file = new File(lessonDetailDB.getHigh_quality_mp3());
                    if (file.exists()) {
                        newItemCheckbox.setChecked(true);
                        disableRow(newItem, newItemCheckbox);
                    } else {
                        // file not found,
                        newItemCheckbox.setChecked(false);
                        enableRow(newItem, newItemCheckbox);

                    }
                } else {
                    // file not downloaded
                    newItemCheckbox.setChecked(false);
                    enableRow(newItem, newItemCheckbox);

                }
            }

            newItem.setOnClickListener(v -> toggleLessonHighQuality(newItemCheckbox, v));
            newItemCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onLessonHighQualityChecked(newItemCheckbox, buttonView, isChecked));

            container.addView(newItem);
        }

        if (lessonDetail.getMp3_public() != null && !lessonDetail.getMp3_public().equals("")) {
            View newItem = inflater.inflate(R.layout.dialog_download_item,null);
            newItem.setTag(lessonTag);
            TextView newItemTitle = newItem.findViewById(R.id.title);
            AppCompatCheckBox newItemCheckbox = newItem.findViewById(R.id.checkbox);
            newItemTitle.setText("Radio Quality Audio");

            if(lessonDetailDB!=null) {
                if (lessonDetailDB.getLessonPath() != null && !lessonDetailDB.getLessonPath().equals("")) {
                    File file = new File(lessonDetailDB.getLessonPath());
                    if (file.exists()) {
                        newItemCheckbox.setChecked(true);
                        disableRow(newItem, newItemCheckbox);
                    } else {
                        // file not found,
                        newItemCheckbox.setChecked(false);
                        enableRow(newItem, newItemCheckbox);

                    }
                } else {
                    // file not downloaded
                    newItemCheckbox.setChecked(false);
                    enableRow(newItem, newItemCheckbox);
                }
            }

            newItem.setOnClickListener(v -> toggleLessonRadio(newItemCheckbox, v));
            newItemCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onLessonRadioChecked(newItemCheckbox, buttonView, isChecked));

            container.addView(newItem);
        }

        if (lessonDetail.getDialogue_mp3() != null && !lessonDetail.getDialogue_mp3().equals("")) {
            View newItem = inflater.inflate(R.layout.dialog_download_item,null);
            newItem.setTag(dialogueTag);
            TextView newItemTitle = newItem.findViewById(R.id.title);
            AppCompatCheckBox newItemCheckbox = newItem.findViewById(R.id.checkbox);
            newItemTitle.setText("Dialogue");

            if(lessonDetailDB!=null) {
                if (lessonDetailDB.getDialoguePath() != null && !lessonDetailDB.getDialoguePath().equals("")) {
                    File file = new File(lessonDetailDB.getDialoguePath());
                    if (file.exists()) {
                        newItemCheckbox.setChecked(true);
                        disableRow(newItem, newItemCheckbox);
                    } else {
                        // file not found,
                        newItemCheckbox.setChecked(false);
                        enableRow(newItem, newItemCheckbox);

                    }
                } else {
                    // file not downloaded
                    newItemCheckbox.setChecked(false);
                    enableRow(newItem, newItemCheckbox);

                }
            }

            newItem.setOnClickListener(v -> toggleLessonDialogue(newItemCheckbox, v));
            newItemCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onLessonDialogueChecked(newItemCheckbox, buttonView, isChecked));

            container.addView(newItem);
        }

        if (lessonDetail.getReview_mp3() != null && !lessonDetail.getReview_mp3().equals("")) {
            View newItem = inflater.inflate(R.layout.dialog_download_item,null);
            newItem.setTag(reviewTag);
            TextView newItemTitle = newItem.findViewById(R.id.title);
            AppCompatCheckBox newItemCheckbox = newItem.findViewById(R.id.checkbox);
            newItemTitle.setText("Vocabulary Review");

            if(lessonDetailDB!=null) {
                if (lessonDetailDB.getReviewPath() != null && !lessonDetailDB.getReviewPath().equals("")) {
                    File file = new File(lessonDetailDB.getReviewPath());
                    if (file.exists()) {
                        newItemCheckbox.setChecked(true);
                        disableRow(newItem, newItemCheckbox);
                    } else {
                        // file not found,
                        newItemCheckbox.setChecked(false);
                        enableRow(newItem, newItemCheckbox);

                    }
                } else {
                    // file not downloaded
                    newItemCheckbox.setChecked(false);
                    enableRow(newItem, newItemCheckbox);

                }
            }

            newItem.setOnClickListener(v -> toggleLessonReview(newItemCheckbox, v));
            newItemCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onLessonReviewChecked(newItemCheckbox, buttonView, isChecked));

            container.addView(newItem);
        }
    }

    /**
     * A value containing "http" is used as it is. Anything else is treated as a file name under
     * the lesson's folder; for example, img.jpg becomes s3ContentsUrl followed by
     * id/hash_code/img.jpg.
     */
    private String getImageUrl(LibraryLesson selectedLesson) {
        if (selectedLesson.getImage().contains("http")) {
            return selectedLesson.getImage();
        } else {
            return ApiConfig.s3ContentsUrl + selectedLesson.getId() + "/"+selectedLesson.getHash_code()+"/"+ selectedLesson.getImage();
        }
    }

    /**
     * Bound to the whole row, so the row is a larger tap target than the checkbox alone.
     */
    private static void toggleDetailVideo(AppCompatCheckBox newItemCheckbox, View v) {
        newItemCheckbox.setChecked(!newItemCheckbox.isChecked());
    }

    /**
     * Reverts a tick made while networkAvailable is false. The setChecked(false) call fires this
     * listener again with isChecked false, which does nothing, so the two calls do not loop.
     * Unticking is always allowed.
     */
    private void onDetailVideoChecked(AppCompatCheckBox newItemCheckbox, CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !networkAvailable) {
            // Show a Toast message
            Toast.makeText(app, "No network available", Toast.LENGTH_SHORT).show();
            // Prevent the checkbox from being checked
            newItemCheckbox.setChecked(false);
        }
    }

    private static void toggleDetailHighQuality(AppCompatCheckBox newItemCheckbox, View v) {
        newItemCheckbox.setChecked(!newItemCheckbox.isChecked());
    }

    /**
     * Same offline guard, applied to the high-quality row built from the detail.
     */
    private void onDetailHighQualityChecked(AppCompatCheckBox newItemCheckbox, CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !networkAvailable) {
            // Show a Toast message
            Toast.makeText(app, "No network available", Toast.LENGTH_SHORT).show();
            // Prevent the checkbox from being checked
            newItemCheckbox.setChecked(false);
        }
    }

    private static void toggleDetailRadio(AppCompatCheckBox newItemCheckbox, View v) {
        newItemCheckbox.setChecked(!newItemCheckbox.isChecked());

    }

    /**
     * Same offline guard, applied to the radio-quality row built from the detail.
     */
    private void onDetailRadioChecked(AppCompatCheckBox newItemCheckbox, CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !networkAvailable) {
            // Show a Toast message
            Toast.makeText(app, "No network available", Toast.LENGTH_SHORT).show();
            // Prevent the checkbox from being checked
            newItemCheckbox.setChecked(false);
        }
    }

    private static void toggleDetailDialogue(AppCompatCheckBox newItemCheckbox, View v) {
        newItemCheckbox.setChecked(!newItemCheckbox.isChecked());

    }

    /**
     * Same offline guard, applied to the dialogue row built from the detail.
     */
    private void onDetailDialogueChecked(AppCompatCheckBox newItemCheckbox, CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !networkAvailable) {
            // Show a Toast message
            Toast.makeText(app, "No network available", Toast.LENGTH_SHORT).show();
            // Prevent the checkbox from being checked
            newItemCheckbox.setChecked(false);
        }
    }

    private static void toggleDetailReview(AppCompatCheckBox newItemCheckbox, View v) {
        newItemCheckbox.setChecked(!newItemCheckbox.isChecked());

    }

    /**
     * Same offline guard, applied to the review row built from the detail.
     */
    private void onDetailReviewChecked(AppCompatCheckBox newItemCheckbox, CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !networkAvailable) {
            // Show a Toast message
            Toast.makeText(app, "No network available", Toast.LENGTH_SHORT).show();
            // Prevent the checkbox from being checked
            newItemCheckbox.setChecked(false);
        }
    }

    private static void toggleLessonVideo(AppCompatCheckBox newItemCheckbox, View v) {
        newItemCheckbox.setChecked(!newItemCheckbox.isChecked());

    }

    /**
     * Offline guard for the video row built by populateFromLesson; it reads the same snapshot
     * taken in onCreate.
     */
    private void onLessonVideoChecked(AppCompatCheckBox newItemCheckbox, CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !networkAvailable) {
            // Show a Toast message
            Toast.makeText(app, "No network available", Toast.LENGTH_SHORT).show();
            // Prevent the checkbox from being checked
            newItemCheckbox.setChecked(false);
        }
    }

    private static void toggleLessonHighQuality(AppCompatCheckBox newItemCheckbox, View v) {
        newItemCheckbox.setChecked(!newItemCheckbox.isChecked());

    }

    /**
     * Offline guard for the high-quality row built from the lesson object.
     */
    private void onLessonHighQualityChecked(AppCompatCheckBox newItemCheckbox, CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !networkAvailable) {
            // Show a Toast message
            Toast.makeText(app, "No network available", Toast.LENGTH_SHORT).show();
            // Prevent the checkbox from being checked
            newItemCheckbox.setChecked(false);
        }
    }

    private static void toggleLessonRadio(AppCompatCheckBox newItemCheckbox, View v) {
        newItemCheckbox.setChecked(!newItemCheckbox.isChecked());

    }

    /**
     * Offline guard for the radio-quality row built from the lesson object.
     */
    private void onLessonRadioChecked(AppCompatCheckBox newItemCheckbox, CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !networkAvailable) {
            // Show a Toast message
            Toast.makeText(app, "No network available", Toast.LENGTH_SHORT).show();
            // Prevent the checkbox from being checked
            newItemCheckbox.setChecked(false);
        }
    }

    private static void toggleLessonDialogue(AppCompatCheckBox newItemCheckbox, View v) {
        newItemCheckbox.setChecked(!newItemCheckbox.isChecked());

    }

    /**
     * Offline guard for the dialogue row built from the lesson object.
     */
    private void onLessonDialogueChecked(AppCompatCheckBox newItemCheckbox, CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !networkAvailable) {
            // Show a Toast message
            Toast.makeText(app, "No network available", Toast.LENGTH_SHORT).show();
            // Prevent the checkbox from being checked
            newItemCheckbox.setChecked(false);
        }
    }

    private static void toggleLessonReview(AppCompatCheckBox newItemCheckbox, View v) {
        newItemCheckbox.setChecked(!newItemCheckbox.isChecked());

    }

    /**
     * Offline guard for the review row built from the lesson object.
     */
    private void onLessonReviewChecked(AppCompatCheckBox newItemCheckbox, CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !networkAvailable) {
            // Show a Toast message
            Toast.makeText(app, "No network available", Toast.LENGTH_SHORT).show();
            // Prevent the checkbox from being checked
            newItemCheckbox.setChecked(false);
        }
    }

    /**
     * Pairs a task with its row's bar, so the size probe, the space check, the bar seeding and the
     * live progress all reach the right row.
     */
    class DownloadItem {

        DownloadTask task;
        ProgressBar progressBar;

        public DownloadItem(DownloadTask task, ProgressBar progressBar) {
            this.task = task;
            this.progressBar = progressBar;
        }
    }
}
