package llc.chinesepod.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import llc.chinesepod.android.R;
import llc.chinesepod.android.adapter.HistoryCompletedAdapter;
import llc.chinesepod.android.adapter.HistoryLessonAdapter;
import llc.chinesepod.android.db.DaoSession;
import llc.chinesepod.android.db.LessonDetailDBDao;
import llc.chinesepod.android.db.UserLogDao;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.db.model.UserLog;

/**
 * The full lesson history, opened from the home menu and from the "more" row of the home history
 * list. It reads the lessons the player has saved a position for (App.updateLessonDetail):
 * media_status 1 are lessons in progress, listed with their progress, and media_status 2 are
 * lessons played to the end. Both lists start with the lesson played most recently, as the
 * UserLog play events record it.
 */
public class LessonHistoryActivity extends BaseActivity {

    /** media_status values written by LessonPlayer. */
    private static final int STATUS_IN_PROGRESS = 1;
    private static final int STATUS_COMPLETED = 2;

    @BindView(R.id.coordinator)
    CoordinatorLayout coordinator;

    @BindView(R.id.appbar)
    AppBarLayout appbar;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.scrollView)
    NestedScrollView scrollView;

    @BindView(R.id.layout_history_progress)
    LinearLayout layout_history_progress;

    @BindView(R.id.rv_history_progress)
    RecyclerView rv_history_progress;

    @BindView(R.id.layout_history_completed)
    LinearLayout layout_history_completed;

    @BindView(R.id.rv_history_completed)
    RecyclerView rv_history_completed;

    @BindView(R.id.tv_history_empty)
    AppCompatTextView tv_history_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_history);
        setRootView(findViewById(R.id.coordinator));
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("History");
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        rv_history_progress.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv_history_progress.setItemAnimator(new DefaultItemAnimator());
        rv_history_completed.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv_history_completed.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, so a lesson just played shows its new position.
        showHistory();
    }

    private void onNavigateBack(View view) {
        onBackPressed();
    }

    private void showHistory() {
        DaoSession daoSession = app.getDaoSession();
        List<LessonDetailDB> lessons = daoSession.getLessonDetailDBDao().queryBuilder()
                .where(LessonDetailDBDao.Properties.Media_status.in(STATUS_IN_PROGRESS, STATUS_COMPLETED))
                .list();
        sortByLastPlayed(daoSession, lessons);

        List<LessonDetailDB> inProgress = new ArrayList<>();
        List<LessonDetailDB> completed = new ArrayList<>();
        for (LessonDetailDB lesson : lessons) {
            if (lesson.getMedia_status() == STATUS_IN_PROGRESS) {
                inProgress.add(lesson);
            } else {
                completed.add(lesson);
            }
        }

        layout_history_progress.setVisibility(inProgress.isEmpty() ? View.GONE : View.VISIBLE);
        rv_history_progress.setAdapter(new HistoryLessonAdapter(this, inProgress));
        layout_history_completed.setVisibility(completed.isEmpty() ? View.GONE : View.VISIBLE);
        rv_history_completed.setAdapter(new HistoryCompletedAdapter(this, completed));
        tv_history_empty.setVisibility(lessons.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Orders the lessons by their latest UserLog event (the remark holds the lesson's v3_id),
     * newest first. Lessons without any event keep their order after the others.
     */
    private static void sortByLastPlayed(DaoSession daoSession, List<LessonDetailDB> lessons) {
        List<UserLog> logs = daoSession.getUserLogDao().queryBuilder()
                .where(UserLogDao.Properties.Remark.isNotNull())
                .orderDesc(UserLogDao.Properties.Time)
                .list();
        final Map<String, Long> lastPlayed = new HashMap<>();
        for (UserLog log : logs) {
            // Newest first, so the first time seen for a lesson is its latest.
            if (!lastPlayed.containsKey(log.getRemark()) && log.getTime() != null) {
                lastPlayed.put(log.getRemark(), log.getTime());
            }
        }
        Collections.sort(lessons, (a, b) -> Long.compare(lastPlayedOf(lastPlayed, b), lastPlayedOf(lastPlayed, a)));
    }

    private static long lastPlayedOf(Map<String, Long> lastPlayed, LessonDetailDB lesson) {
        Long time = lesson.getV3_id() != null ? lastPlayed.get(lesson.getV3_id()) : null;
        return time != null ? time : 0L;
    }
}
