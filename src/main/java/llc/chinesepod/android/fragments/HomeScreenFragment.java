/*
 * Builds the home screen: rows of latest lessons, free lessons, courses and unfinished lessons,
 * plus a dictionary search field and a toolbar menu. Online, each row is shown from a JSON copy in
 * SharedPreferences when one exists, and a request tagged with a numeric call id fetches fresh
 * data; onRequestSuccess switches on that id to fill the row and refresh the copy. In
 * downloaded-only mode the rows are built from local database tables instead. Offline toggles
 * travel over EventBus and reload the rows, and on each resume deck and word lists are fetched
 * with RxJava and written to the local tables.
 */
package llc.chinesepod.android.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import app.ui.lessons.HistoryLessonAdapter;
import app.ui.lessons.LibraryLessonAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.LessonHistoryActivity;
import llc.chinesepod.android.activities.MainActivity;
import llc.chinesepod.android.activities.TVModeActivity;
import llc.chinesepod.android.adapter.ElementErrorAdapter;
import llc.chinesepod.android.adapter.HomeCoursesAdapter;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DaoSession;
import llc.chinesepod.android.db.DeckDBDao;
import llc.chinesepod.android.db.DeckWordDBDao;
import llc.chinesepod.android.db.model.DeckDB;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.db.model.LessonDetailDB;
import llc.chinesepod.android.db.model.PlayListDB;
import llc.chinesepod.android.dialogs.DictionarySearcherDialog;
import llc.chinesepod.android.events.OfflineEvent;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.LessonFilterItems;
import llc.chinesepod.android.models.PlaylistFilterItems;
import llc.chinesepod.android.models.chinesepod.courses.GetCourses;
import llc.chinesepod.android.models.chinesepod.decks.Deck;
import llc.chinesepod.android.models.chinesepod.decks.DecksScreenBean;
import llc.chinesepod.android.models.chinesepod.decks.Word;
import llc.chinesepod.android.models.chinesepod.decks.Words;
import llc.chinesepod.android.models.chinesepod.lessons.IncompleteLessons;
import llc.chinesepod.android.models.chinesepod.lessons.LessonByResponse;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.utils.AppCache;
import llc.chinesepod.android.utils.ConnectivityDialogs;
import llc.chinesepod.android.utils.LayoutHelper;
import llc.chinesepod.android.utils.LoggerKt;
import llc.chinesepod.android.utils.NavigationKt;

import retrofit2.Call;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import de.greenrobot.event.EventBus;

/**
 * Implements the editor-action listener so that the search key on et_search is handled in
 * onEditorAction.
 */
public class HomeScreenFragment extends BaseFragment implements TextView.OnEditorActionListener {


    @BindView(R.id.btn_latest)
    AppCompatImageButton btn_latest;
    @BindView(R.id.btn_free)
    AppCompatImageButton btn_free;
    @BindView(R.id.btn_playlists)
    AppCompatImageButton btn_playlists;
    @BindView(R.id.btn_courses)
    AppCompatImageButton btn_courses;
    @BindView(R.id.btn_introVideo)
    AppCompatImageButton btn_introVideo;

    @BindView(R.id.tv_btn_free)
    TextView tv_btn_free;
    @BindView(R.id.tv_btn_introVideo)
    TextView tv_btn_introVideo;
    @BindView(R.id.img_offline)
    TextView img_offline;

    @BindView(R.id.tv_session_free)
    TextView tv_session_free;
    @BindView(R.id.tv_session_latest)
    TextView tv_session_latest;
    @BindView(R.id.tv_session_courses)
    TextView tv_session_courses;
    @BindView(R.id.tv_errorText)
    TextView tv_errorText;
    @BindView(R.id.textView12)
    TextView tv_appTitle;

    @BindView(R.id.latestLesson_recyclerView)
    RecyclerView latestLesson_recyclerView;
    @BindView(R.id.freeLesson_recyclerView)
    RecyclerView freeLesson_recyclerView;
    @BindView(R.id.courses_recyclerView)
    RecyclerView courses_recyclerView;
    @BindView(R.id.historyLesson_recyclerView)
    RecyclerView historyLesson_recyclerView;

    @BindView(R.id.scrollView)
    NestedScrollView scrollView;

    @BindView(R.id.errorLayout)
    LinearLayout errorLayout;

    @BindView(R.id.img_coverVideo)
    ImageView img_coverVideo;
    @BindView(R.id.et_search)
    AppCompatEditText et_search;
  @BindView(R.id.layout_free)
  LinearLayout layout_free;
    @BindView(R.id.layout_history)
    LinearLayout layout_history;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.fragment_home)
    CoordinatorLayout contentView;

    private ConnectivityInteractor homeInteractor;
    private DaoSession daoSession;
    /**
     * Both the preferences and their editor are created once in onViewCreated and shared by every
     * loader and by onRequestSuccess, which write the three cache keys homeScreenLatestCache,
     * homeScreenCourseCache and homeScreenFreeCache.
     */
    private SharedPreferences cachePreferences;
    private SharedPreferences.Editor cacheEditor;

    /**
     * Holds the deck and word subscriptions. It is cleared in onDestroyView so it can take new
     * ones when the view is recreated, and disposed in onDestroy, after which it accepts no more.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Account type, read once in onViewCreated; the offline checks compare it against 7, 6 and 0,
     * the layout tweaks against 5, 10 and 1.
     */
    private int userMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout; binding and loading wait for onViewCreated, when the view
        // exists.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_home2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first, because every step below touches the bound views.
        ButterKnife.bind(this, view);
        LayoutHelper.applyLayout(view);

        // daoSession and cachePreferences must be set before the loaders run, since each loader
        // reads one of them depending on downloaded-only mode.
        homeInteractor   = new ConnectivityInteractor(getContext());
        daoSession = app.getDaoSession();
        cachePreferences = getActivity().getSharedPreferences("cachedPreferences", 0);
        cacheEditor = cachePreferences.edit();

        userMode = app.appComponent.getAccountType();
        // Account types 5, 10 and 1 get the intro video button and lose the free-lessons row and
        // its button.
        if(userMode == 5 || userMode == 10 || userMode == 1) {
            showIntroVideo();
            hideFreeButton();
            hideFreeLessons();
        }

        setupTitle();
        setupToolbar();

        // The search field reports IME actions to onEditorAction.
        et_search.setOnEditorActionListener(this);

        // Only the latest-lessons and courses loaders report whether they have anything to show;
        // the free loader returns nothing, so it does not count toward the error screen.
        boolean hasLatest = loadLatestLessons();
        loadFreeLessons();
        boolean hasCourse = loadCourses();
        checkIncompleteLessons();

        // The error screen is chosen when neither row has content. Account types 7, 6 and 0 also
        // get it in downloaded-only mode even when local content exists. For example, type 6
        // offline with stored lessons still sees the error, while type 5 in the same state sees
        // the content.
        if(!hasLatest && !hasCourse) {
            showOfflineError();
        } else {
            if (userMode == 7 || userMode == 6 || userMode == 0) {
                if (!app.appComponent.isDownloadedOnly()) {
                    showContent();
                } else {
                    showOfflineError();
                }
            } else {
                showContent();
            }
        }

    }

    /**
     * Method reference given to the toolbar in setupToolbar, so menu taps reach
     * onMenuItemSelected.
     */
    Toolbar.OnMenuItemClickListener menuItemListener = this::onMenuItemSelected;

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every return to the fragment, so the check keeps it from registering
        // with EventBus twice.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        Log.d("offline", "lesson onResume");
        // Refreshes the online/offline icon each time the screen comes back, because the mode may
        // have changed elsewhere.
        updateOfflineState(app.appComponent.isDownloadedOnly());

        // Decks are reloaded on every resume, not only when the view is created.
        loadDecks();
    }
    @Override
    public void onDestroy(){
        // Unregistering here, not in onPause, means offline events keep arriving while the
        // fragment is paused.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // dispose, unlike clear in onDestroyView, also stops the composite from accepting new
        // subscriptions.
        if (subscriptions != null && !subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear cancels pending deck and word requests whose callbacks would touch the destroyed
        // views, yet leaves the composite reusable for the next view.
        if (subscriptions != null && !subscriptions.isDisposed()) {
            subscriptions.clear();
        }
    }

    /**
     * Dispatches taps on the row buttons, the intro video, the cover image and the offline icon.
     */
    @OnClick({R.id.btn_latest, R.id.btn_free, R.id.btn_courses, R.id.btn_playlists, R.id.img_coverVideo,R.id.btn_introVideo, R.id.img_offline})
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.img_offline:
                // Account types 7 and 0 cannot switch mode; they only see a toast.
                int mode = app.appComponent.getAccountType();
                if (mode == 7 || mode == 0) {
                    Toast.makeText(getContext(), "Please upgrade your account to change mode", Toast.LENGTH_SHORT).show();
                } else {
                    // The icon is updated with the mode read before the flip. The new mode is then
                    // saved and broadcast, and onEventMainThread updates the icon again and
                    // reloads the rows while the fragment is registered.
                    updateOfflineState(app.appComponent.isDownloadedOnly());
                    app.appComponent.setDownloadedOnly(!app.appComponent.isDownloadedOnly());
                    app.appComponent.saveChanges();

                    postOfflineEvent(new OfflineEvent(app.appComponent.isDownloadedOnly()));
                    // Returns rather than breaking, so nothing after the switch runs for a
                    // successful toggle.
                    return;
                }
                break;
            // The cover image and the intro button open the same video.
            case R.id.img_coverVideo:
            case R.id.btn_introVideo:
                NavigationKt.openCoverFeatureVideo(getContext());
                break;
            case R.id.btn_latest:
                try {
                    // Resets the shared lesson filters before switching tabs, so the lessons tab
                    // opens unfiltered.
                    AppCache.lessonFilters = new LessonFilterItems();

                    ((MainActivity) getContext()).getNavigation().setCurrentItem(3, true);
                    ((MainActivity) getContext()).getNavigation().setCurrentItem(1, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_free:
                try {
                    ((MainActivity) getContext()).getNavigation().setCurrentItem(3,true);
                    ((MainActivity) getContext()).getNavigation().setCurrentItem(1,true);
                    // Reloads the free row too. Online with a cached list it only redraws from the
                    // cache and sends no request.
                    loadFreeLessons();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_courses:
                try {
                    // Courses and playlists both reset the playlist filters with the starred flag
                    // set and open item 2.
                    AppCache.playlistFilters = new PlaylistFilterItems();
                    AppCache.playlistFilters.setStared(true);
                    ((MainActivity) getContext()).getNavigation().setCurrentItem(2,true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_playlists:
                try {
                    AppCache.playlistFilters = new PlaylistFilterItems();
                    AppCache.playlistFilters.setStared(true);
                    ((MainActivity) getContext()).getNavigation().setCurrentItem(2,true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Posts on the default bus, which also delivers back to this fragment through
     * onEventMainThread while it is registered.
     */
    public void postOfflineEvent(OfflineEvent byes) {
        EventBus.getDefault().post(byes);
    }

    /**
     * EventBus delivers to methods of this name on the main thread, so the view updates below are
     * made on the UI thread. The reload repeats the content-or-error decision from onViewCreated,
     * but without reloading free lessons.
     */
    public void onEventMainThread(OfflineEvent event) {
        updateOfflineState(event.isOffline());
        boolean hasLatest = loadLatestLessons();
        boolean hasCourse = loadCourses();
        checkIncompleteLessons();

        if(!hasLatest && !hasCourse) {
            showOfflineError();
        } else {
            if (userMode == 7 || userMode == 6 || userMode == 0) {
                if (!app.appComponent.isDownloadedOnly()) {
                    showContent();
                } else {
                    showOfflineError();
                }
            } else {
                showContent();
            }
        }
    }

    /**
     * Updates the offline indicator and shows the offline error for restricted accounts.
     */
    public void updateOfflineState(boolean b){
        if(!b){
            img_offline.setBackground(getResources().getDrawable(R.drawable.i_online));
        }
        else{
            img_offline.setBackground(getResources().getDrawable(R.drawable.i_offline));
            // When offline, account types 7, 6 and 0 are switched to the error screen at once,
            // whatever the rows hold.
            if (userMode == 7 || userMode == 6 || userMode == 0) {
                showOfflineError();
            }
        }
    }

    /**
     * The "All Deck" tag takes the vocabulary list of a Words result; any other tag takes its
     * words list. This lets saveDecksAndWords store one word list per deck.
     */
    private List<Word> selectWords(String currentTag, Words words) {
        if (currentTag.equals("All Deck")) {
            return words.getVocabulary();
        } else {
            return words.getWords();
        }
    }

    /**
     * Returns true whenever online, since a request is always sent then, even before any data
     * arrives. Offline, it returns true only when at least one playlist row is stored.
     */
    private boolean loadCourses() {
        if (!app.appComponent.isDownloadedOnly()) {
            final ChinesePodAPIController controller = new ChinesePodAPIController();

            // An empty string means no cached copy exists yet; it is not a valid JSON list.
            String cachedCourses = cachePreferences.getString("homeScreenCourseCache", "");

            // With no cache the row stays empty until call 115 succeeds and onRequestSuccess fills
            // it.
            if(cachedCourses.equals("")) {
                Call<List<GetCourses>> service = controller.getCP().getLatestCourses();
                controller.call(this, service, 115);
            } else {
                // The cached JSON is parsed and shown at once, then a fresh request is still sent,
                // so the row can be refreshed without waiting on the network.
                Type type = new TypeToken<List<GetCourses>>(){}.getType();
                List<GetCourses> stuff = new Gson().fromJson(cachedCourses, type);
                HomeCoursesAdapter getCoursesHomeAdapter = new HomeCoursesAdapter(stuff, getContext());
                RecyclerView.LayoutManager coursesHomeLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                courses_recyclerView.setLayoutManager(coursesHomeLayoutManager);
                courses_recyclerView.setItemAnimator(new DefaultItemAnimator());
                courses_recyclerView.setAdapter(getCoursesHomeAdapter);

                Call<List<GetCourses>> service = controller.getCP().getLatestCourses();
                controller.call(this, service, 115);
            }

            return true;
        } else {
            // Offline, each stored playlist row is converted to a course object for the same
            // adapter the online path uses.
            RecyclerView.LayoutManager coursesHomeLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            List<PlayListDB> playListDBList = daoSession.getPlayListDBDao().loadAll();
            List<GetCourses> getCoursesList = new ArrayList<>();

            if (playListDBList.size() > 0) {
                for (PlayListDB playListDB : playListDBList) {
                    GetCourses course = new GetCourses(playListDB);
                    getCoursesList.add(course);
                }
                String usageJsonStringTemp = new Gson().toJson(getCoursesList);
                Type type = new TypeToken<List<GetCourses>>() {
                }.getType();
                List<GetCourses> courses = new Gson().fromJson(usageJsonStringTemp, type);
                HomeCoursesAdapter getCoursesHomeAdapter = new HomeCoursesAdapter(getCoursesList, getContext());
                courses_recyclerView.setLayoutManager(coursesHomeLayoutManager);
                courses_recyclerView.setItemAnimator(new DefaultItemAnimator());
                courses_recyclerView.setAdapter(getCoursesHomeAdapter);
                return true;
            } else {
                courses_recyclerView.setLayoutManager(coursesHomeLayoutManager);
                courses_recyclerView.setItemAnimator(new DefaultItemAnimator());
                // Shows a single "No Local Materials" placeholder item instead of leaving the row
                // blank, and returns false so the caller can choose the error screen.
                ElementErrorAdapter getCoursesHomeAdapter = new ElementErrorAdapter(getContext(), "No Local Materials", -1);
                courses_recyclerView.setAdapter(getCoursesHomeAdapter);
                return false;
            }
        }
    }

    /**
     * Returns true whenever online. Offline, it returns true only if at least one stored lesson
     * passes the media check below.
     */
    private boolean loadLatestLessons() {
        if (!app.appComponent.isDownloadedOnly()) {
            final ChinesePodAPIController controller = new ChinesePodAPIController();

            String cachedLatest = cachePreferences.getString("homeScreenLatestCache", "");

            // Asks for 15 latest lessons from offset 0, tagged 114. With no cache,
            // onRequestFailure and onRequestError can still show a list error, because the row has
            // no adapter yet.
            if(cachedLatest.equals("")) {
                Call<LessonByResponse> service = controller.getCP().getLatestLessons(15, 0);
                controller.call(this, service, 114);
            } else {
                Type type = new TypeToken<List<LibraryLesson>>(){}.getType();
                List<LibraryLesson> stuff = (List<LibraryLesson>)new Gson().fromJson(cachedLatest, type);
                LibraryLessonAdapter libraryLessonAdapter = new LibraryLessonAdapter(getContext(), stuff);
                RecyclerView.LayoutManager dictionaryWordLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                latestLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                latestLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                latestLesson_recyclerView.setAdapter(libraryLessonAdapter);

                // Sends the same request after showing the cache. Call 114 then replaces the row
                // only when the lesson ids differ from the cached ones.
                Call<LessonByResponse> service = controller.getCP().getLatestLessons(15, 0);
                controller.call(this, service, 114);

            }
            return true;
        }else {
            RecyclerView.LayoutManager dictionaryWordLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            List<LessonDetailDB> lessonDetailDBList = daoSession.getLessonDetailDBDao().loadAll();
            List<LibraryLesson> libraryLessonList = new ArrayList<>();

            if(lessonDetailDBList.size()>0) {
                for(LessonDetailDB lessonDetailDB : lessonDetailDBList) {
                    // A stored lesson is listed only if at least one of these media fields is
                    // non-null. Rows with none of them are skipped, so a table that holds only
                    // such rows still yields the placeholder.
                    if(lessonDetailDB.getSources() != null ||
                            lessonDetailDB.getMp3_public() != null ||
                            lessonDetailDB.getHigh_quality_mp3() != null ||
                            lessonDetailDB.getMp3_public() != null) {
                        LibraryLesson libraryLesson = new LibraryLesson(lessonDetailDB);
                        String libraryJSON = new Gson().toJson(libraryLesson);
                        libraryLessonList.add(libraryLesson);
                    }
                }
                if(libraryLessonList.size()>0) {
                    Type type = new TypeToken<List<JsonObject>>(){}.getType();
                    LibraryLessonAdapter libraryLessonAdapter = new LibraryLessonAdapter(getContext(), libraryLessonList);
                    latestLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                    latestLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                    latestLesson_recyclerView.setAdapter(libraryLessonAdapter);
                    return true;
                } else {
                    // Lessons were stored, but none passed the media check.
                    latestLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                    latestLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                    ElementErrorAdapter getCoursesHomeAdapter = new ElementErrorAdapter(getContext(), "No Local Materials", -1);
                    latestLesson_recyclerView.setAdapter(getCoursesHomeAdapter);
                    return false;
                }
            } else {
                latestLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                latestLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                ElementErrorAdapter getCoursesHomeAdapter = new ElementErrorAdapter(getContext(), "No Local Materials", -1);
                latestLesson_recyclerView.setAdapter(getCoursesHomeAdapter);
                return false;
            }
        }
    }

    /**
     * Returns nothing, unlike the other two loaders, so the free row never decides between content
     * and the error screen.
     */
    private void loadFreeLessons() {
        if (!app.appComponent.isDownloadedOnly()) {
            final ChinesePodAPIController controller = new ChinesePodAPIController();

            String cachedFree = cachePreferences.getString("homeScreenFreeCache", "");

            // Requests 15 lessons tagged 125. When a cache exists, the else branch shows it and
            // sends no request, so the cache is not refreshed from this path.
            if(cachedFree.equals("")) {
                Call<List<LibraryLesson>> service = controller.getCP().getAllLessons(15);
                controller.call(this, service, 125);
            } else {
                // Cached free lessons are read back as LibraryLesson objects, the same form
                // the downloaded-only branch builds below.
                Type type = new TypeToken<List<LibraryLesson>>(){}.getType();
                List<LibraryLesson> stuff = new Gson().fromJson(cachedFree, type);
                LibraryLessonAdapter libraryLessonAdapter = new LibraryLessonAdapter(getContext(), stuff);
                RecyclerView.LayoutManager dictionaryWordLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                freeLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                freeLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                freeLesson_recyclerView.setAdapter(libraryLessonAdapter);
            }

        } else {
            // The offline filter differs from the latest-lessons one: it accepts a lesson if a
            // review, dialogue or lesson path, or sources, is set.
            RecyclerView.LayoutManager dictionaryWordLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            List<LessonDetailDB> lessonDetailDBList = daoSession.getLessonDetailDBDao().loadAll();
            if (lessonDetailDBList.size() > 0) {
                JsonArray libraryLessonJsonList = new JsonArray();
                for(LessonDetailDB lessonDetailDB : lessonDetailDBList) {
                    if(lessonDetailDB.getReviewPath() != null ||
                            lessonDetailDB.getDialoguePath() != null ||
                            lessonDetailDB.getLessonPath() != null ||
                            lessonDetailDB.getSources() != null) {
                        LibraryLesson libraryLesson = new LibraryLesson(lessonDetailDB);
                        String libraryJSON = new Gson().toJson(libraryLesson);
                        // Round-tripped through JSON so the adapter gets lessons in the same form
                        // as the online cache.
                        JsonObject libraryJSONObject = new Gson().fromJson(libraryJSON, JsonObject.class);
                        libraryLessonJsonList.add(libraryJSONObject);
                    }
                }

                // The collected JSON array is turned back into LibraryLesson objects for the
                // adapter. If no lesson passed the filter, the row gets an empty list, not the
                // placeholder.
                Type type = new TypeToken<List<LibraryLesson>>(){}.getType();
                List<LibraryLesson> requestA = new Gson().fromJson(libraryLessonJsonList, type);
                LibraryLessonAdapter libraryLessonAdapter = new LibraryLessonAdapter(getContext(), requestA);
                freeLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                freeLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                freeLesson_recyclerView.setAdapter(libraryLessonAdapter);
            } else {
                // No lesson rows are stored at all, so the placeholder item is shown.
                freeLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                freeLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                ElementErrorAdapter getCoursesHomeAdapter = new ElementErrorAdapter(getContext(), "No Local Materials", -1);
                freeLesson_recyclerView.setAdapter(getCoursesHomeAdapter);
            }
        }
    }

    /**
     * Offline, this only builds beans from the stored decks into a local list. Online, it runs an
     * RxJava chain that fetches decks, then the words of each deck, then the full word list, and
     * writes everything to the database.
     */
    private void loadDecks() {
        final ChinesePodAPIController controller = new ChinesePodAPIController();
        final ArrayList<Deck> decks = new ArrayList<>();
        final ArrayList<Words> allDecks = new ArrayList<>();
        final ArrayList<Words> allWords = new ArrayList<>();

        final ArrayList<DecksScreenBean> deckBeans = new ArrayList<>();

        List<DeckDB> deckDBs = daoSession.getDeckDBDao().loadAll();

        if (app.appComponent.isDownloadedOnly()) {
            // The beans built here stay in the method-local list.
            if (!deckDBs.isEmpty()) {
                for (DeckDB deckDB : deckDBs) {
                    deckBeans.add(new DecksScreenBean(deckDB));
                }
            }
        } else {

            // flatMap turns the deck list into single decks, or into an error when it is null or
            // empty. concatMap fetches each deck's words one request at a time in deck order, so
            // the n-th Words result belongs to the n-th deck added to decks. Work runs on the io
            // scheduler and results arrive on the main thread. Per RxJava rules, an error ends the
            // chain without running the completion step, so nothing is saved.
            subscriptions.add(
                    controller.getCP().getDecks2()
                            .flatMap(HomeScreenFragment::validateDecks)
                            .concatMap(d -> fetchDeckWords(decks, controller, d))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(w -> collectWords(allWords, allDecks, w),
                                    HomeScreenFragment::logDeckError,
                                    () -> onDecksLoaded(decks, deckBeans, allDecks, controller, allWords))
            );
        }
    }

    /**
     * The raw List parameter lets this serve as a method reference over the API's emitted type.
     * Both null and empty lists become an error, which ends the chain in logDeckError.
     */
    private static ObservableSource<Deck> validateDecks(List decks) throws Exception {
        if (decks != null && !decks.isEmpty()) {
            return Observable.fromIterable(decks);
        } else {
            Log.d("DeckWord", "No decks returned.");
            return Observable.error(new Throwable("No decks found"));
        }
    }

    /**
     * Adds the deck to the shared list as each deck is mapped, which is what keeps decks and the
     * word results in the same order. An "All Deck" tag fetches all words; any other deck fetches
     * its review words by id.
     */
    private static ObservableSource<Words> fetchDeckWords(ArrayList decks, ChinesePodAPIController controller, Object d) throws Exception {
        Log.d("DeckWord", "concatMap");
        Deck deck = (Deck) d;
        decks.add(deck);
        return deck.getTag().equals("All Deck") ? controller.getCP().getAllWords() : controller.getCP().getReviewWords(deck.getId(), true);
    }

    /**
     * The same Words object is added to both lists passed in, so they hold identical contents in
     * the same order.
     */
    private static void collectWords(ArrayList allWords, ArrayList decks, Words w) throws Exception {
        Log.d("DeckWord", "onNext()");
        allWords.add(w);
        decks.add(w);
    }

    private static void logDeckError(Throwable e) throws Exception {
        Log.e("DeckWord", "Error: " + e.getMessage());
    }

    /**
     * Runs only when the stream completes. Its third argument receives the list filled by
     * collectWords's second parameter, and its last receives the list filled by collectWords's
     * first parameter.
     */
    private void onDecksLoaded(ArrayList<Deck> decks, ArrayList<DecksScreenBean> deckBeans, ArrayList<Words> allWords, ChinesePodAPIController controller, ArrayList<Words> decks2) throws Exception {
        if (decks.isEmpty()) {
            Log.d("DeckWord", "No decks found.");
            return;
        }

        // The bean list is rebuilt from the server decks, replacing anything added before.
        deckBeans.clear();
        int reviewSum = 0;
        int wordSum = 0;
        // Each bean takes the deck's count in both count positions and 0 in the fifth. The sums
        // feed the combined deck. For example, decks with count 10 and forReview 3, and count 5
        // and forReview 2, give reviewSum 5 and wordSum 15.
        for (Deck deck : decks) {
            DecksScreenBean bean = new DecksScreenBean(deck.getId(), deck.getTag(), deck.getVolume(),
                    deck.getCount(), 0, deck.getForReview(), deck.getCount());
            reviewSum += deck.getForReview();
            wordSum += deck.getCount();
            deckBeans.add(bean);

        }
        // When any word results were collected, a combined deck with id "-1" and tag "All Deck" is
        // placed at index 0 of both decks and deckBeans. Its count is the number of word results,
        // such as 2 in the example above, and its bean carries the two sums.
        if (!allWords.isEmpty()) {
            Deck allDeckItem = new Deck("-1", "All Deck", 0);
            allDeckItem.setCount(allWords.size());
            allDeckItem.setForReview(0);
            decks.add(0, allDeckItem);
            DecksScreenBean bean = new DecksScreenBean(allDeckItem.getId(), allDeckItem.getTag(), allDeckItem.getVolume(),
                    allDeckItem.getCount(), 0, reviewSum, wordSum);
            deckBeans.add(0, bean);
        }
        // The list passed last becomes allWords in saveDecksAndWords, after fetchAllWords prepends
        // one more result to it.
        fetchAllWords(controller, deckBeans, decks, decks2);
    }

    /**
     * A separate all-words request. Its result is needed at index 0 so it lines up with the
     * combined deck that onDecksLoaded placed at decks index 0.
     */
    private void fetchAllWords(ChinesePodAPIController controller, ArrayList<DecksScreenBean> deckBeans, ArrayList<Deck> decks, ArrayList<Words> allWords) {
        subscriptions.add(controller.getCP().getAllWords()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(w -> onAllWordsLoaded(allWords, deckBeans, decks, w),
                        HomeScreenFragment::logError));
    }

    private void onAllWordsLoaded(ArrayList<Words> allWords, ArrayList<DecksScreenBean> deckBeans, ArrayList<Deck> decks, Words w) throws Exception {
        Log.d("DeckWord", "onNext()");
        // Inserting at index 0 shifts the per-deck results down by one. For example, decks [All,
        // A, B] pair with [all-words, wA, wB].
        allWords.add(0, w);
        saveDecksAndWords(deckBeans, decks, allWords);
    }

    private static void logError(Throwable e) throws Exception {
        Log.e("DeckWord", "Error: " + e.getMessage());
    }

    /**
     * Each bean is upserted by server id, then the word rows of each stored deck are rewritten.
     * Each row from loadAll is paired with the entry of decks (and of allWords, which follows the
     * same order) that has its server id.
     */
    private void saveDecksAndWords(ArrayList<DecksScreenBean> deckBeans, ArrayList<Deck> decks, List<Words> allWords) {

        // First pass: upserts every bean by server id. An existing row is updated in place, so it
        // keeps its local id; a new id is inserted.
        for (int i = 0; i < deckBeans.size(); i++) {
            DecksScreenBean serverBean = deckBeans.get(i);
            DeckDB deckDB = new DeckDB(serverBean, true);
            // Queried per bean. If several rows share the id, only the first is updated.
            List<DeckDB> localDecks = daoSession.getDeckDBDao().queryBuilder().where(DeckDBDao.Properties.Id.eq(serverBean.getId())).list();
            if (!localDecks.isEmpty()) {
                localDecks.get(0).update(deckDB, true);
                daoSession.getDeckDBDao().update(localDecks.get(0));
            } else {
                daoSession.getDeckDBDao().insertOrReplace(deckDB);
            }
        }
        // Second pass: reads back every stored deck, including ones the server did not return this
        // time, and rewrites word rows only for those matched to a server deck.
        List<DeckDB> deckDBs = daoSession.getDeckDBDao().loadAll();

        if (!deckDBs.isEmpty()) {
            for (int i = 0; i < deckDBs.size(); i++) {
                String deckDBId = String.valueOf(deckDBs.get(i).getLocalId());
                String deckDBServerId = deckDBs.get(i).getId();
                // A stored deck with no server deck (or word list) of its id keeps its existing
                // word rows.
                // The stored row is paired with the server deck of the same id, not by position.
                int k = -1;
                for (int j = 0; j < decks.size(); j++) {
                    // The loop does not stop at the first hit, so with duplicate ids the last
                    // matching deck wins. Decks with a null id never match.
                    if (decks.get(j).getId() != null && decks.get(j).getId().equals(deckDBServerId)) k = j;
                }
                // The bounds check on allWords skips a deck whose position has no word result,
                // rather than throwing.
                if (k >= 0 && k < allWords.size()) {
                    List<Word> words = selectWords(decks.get(k).getTag(), allWords.get(k));
                    // Old word rows for this server id are deleted in one transaction before the
                    // new ones go in, so words removed on the server disappear locally. When words
                    // is null the old rows are still deleted and nothing replaces them.
                    List<DeckWordDB> deckWordDBList = daoSession.getDeckWordDBDao().queryBuilder().where(DeckWordDBDao.Properties.DeckServerId.eq(deckDBServerId)).list();
                    if (!deckWordDBList.isEmpty()) {
                        daoSession.getDeckWordDBDao().deleteInTx(deckWordDBList);
                    }
                    if (words != null) {
                        for (Word w : words) {
                            DeckWordDB deckWordDB = new DeckWordDB();
                            // Each word row records both the deck's local row id, as a string, and
                            // its server id.
                            deckWordDB.setDeckLocalId(deckDBId);
                            deckWordDB.setDeckServerId(deckDBServerId);
                            deckWordDB.setWordServerId(w.getId());
                            deckWordDB.setUser_vocabulary_id(w.getUser_vocabulary_id());
                            deckWordDB.setLast_test_date(w.getLast_test_date());
                            deckWordDB.setVcid(w.getVcid());
                            deckWordDB.setUvid(w.getUvid());
                            deckWordDB.setV3Id(w.getV3_id());
                            deckWordDB.setAudio(w.getAudio());
                            deckWordDB.setTag(w.getTag());
                            deckWordDB.setTarget(w.getTarget());
                            deckWordDB.setPinyin(w.getPinyin());
                            deckWordDB.setSource(w.getSource());
                            deckWordDB.setSourceT(w.getSource_t());
                            deckWordDB.setNewCount(w.getNew_count());
                            deckWordDB.setReviewed(w.getReviewed());
                            deckWordDB.setProgress(w.getProgress());
                            deckWordDB.setLearned(w.getLearned());
                            deckWordDB.setMastered(w.getMastered());
                            deckWordDB.setAudioUrlCN(w.getAudioUrlCN());

                            deckWordDB.setEn(w.getEn());
                            // Marked as synced because it mirrors server data.
                            deckWordDB.setSynced(true);
                            daoSession.getDeckWordDBDao().insertOrReplace(deckWordDB);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true for each handled item. Any other id returns false, so the toolbar treats it as
     * unhandled.
     */
    private  boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.login_signup:
                NavigationKt.openAccountDefault(getContext());
                return true;
            case R.id.help_feedback:
                NavigationKt.openHelp(getContext());
                return true;
            case R.id.tvmode:
                startActivity(new Intent(getContext(), TVModeActivity.class));
                return true;
            case R.id.history:
                startActivity(new Intent(getContext(), LessonHistoryActivity.class));
                return true;
            case R.id.about:
                NavigationKt.openAbout(getContext());
                return true;
            case R.id.setting:
                NavigationKt.openPreferences(getContext());
                return true;
            default:
                return false;
        }
    }

    // True when both lists hold lessons with the same ids in the same order.
    private static boolean sameLessonIds(List<LibraryLesson> a, List<LibraryLesson> b) {
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            String idA = a.get(i) != null ? a.get(i).getId() : null;
            String idB = b.get(i) != null ? b.get(i).getId() : null;
            // A null entry or a null id in the first list counts as a mismatch. For example, ids
            // [a, b] and [a, c] give false, and so do [a] and [a, b].
            if (idA == null || !idA.equals(idB)) {
                return false;
            }
        }
        return true;
    }

    private void setupToolbar() {
        // Signed-in or guest users get the full home menu; others get the about menu only.
        if (app.appComponent.isSignedInOrGuest()) {
            toolbar.inflateMenu(R.menu.home_menu);
        } else {
            toolbar.inflateMenu(R.menu.about_menu);
        }
        // Blanks the title and subtitle, since the layout shows its own title text.
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        // Replaces the overflow icon with a 24dp menu icon tinted with the red colour resource.
        IconicsDrawable x1dDrawable = new IconicsDrawable(getContext())
                .icon(GoogleMaterial.Icon.gmd_menu)
                .color(getResources().getColor(R.color.red))
                .sizeDp(24);
        toolbar.setOverflowIcon(x1dDrawable);
        toolbar.setOnMenuItemClickListener(menuItemListener);
    }

    private void setupTitle() {
        Spannable spannable = new SpannableString("What is Mandarinly");
        // Colours the characters from index 8 up to 18, exclusive, red: everything after the first
        // eight characters of the 18-character title.
        spannable.setSpan(new ForegroundColorSpan(Color.RED), 8, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_appTitle.setText(spannable);
    }

    private void checkIncompleteLessons() {
        // Online, asks for unfinished lessons with call id 203, and the history row appears only
        // if that returns any. Offline, the row is hidden at once.
        if (!app.appComponent.isDownloadedOnly()) {
            final ChinesePodAPIController controller = new ChinesePodAPIController();
            Call<IncompleteLessons> service = controller.getCP().getContinuousWatching();
            controller.call(this, service, 203);
        } else {
            hideHistory();
        }
    }

    private void showIntroVideo() {
        btn_introVideo.setVisibility(View.VISIBLE);
        tv_btn_introVideo.setVisibility(View.VISIBLE);
    }

    private void hideFreeLessons() {
        layout_free.setVisibility(View.GONE);
        freeLesson_recyclerView.setVisibility(View.GONE);
    }

    private void hideFreeButton() {
        tv_btn_free.setVisibility(View.GONE);
    }

    private void showOfflineError() {
        // Account types 5, 1 and 10 get the text about downloaded lessons; all others are told to
        // go online.
        if(this.userMode == 5 || this.userMode == 1 || this.userMode == 10) {
            tv_errorText.setText("Lessons that you download will appear here. \nPlease connect to the internet to download content for offline use.");
        } else {
            tv_errorText.setText("Please resume online to continue lessons");
        }
        errorLayout.setVisibility(View.VISIBLE);
        // The error layout and the scroll view are shown one at a time; showContent does the
        // reverse.
        scrollView.setVisibility(View.GONE);
    }

    private void showHistoryLessons() {
        layout_history.setVisibility(View.VISIBLE);
        historyLesson_recyclerView.setVisibility(View.VISIBLE);
    }

    private void hideHistory() {
        layout_history.setVisibility(View.GONE);
        historyLesson_recyclerView.setVisibility(View.GONE);
    }

    private void showContent() {
        errorLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestFailure(Throwable t, int callId) {
        // Logs every failure, but only a latest-lessons failure is shown to the user.
        LoggerKt.printLog(new Exception(t), Log.ERROR, "", "");
        if(callId == 114) {
            if(latestLesson_recyclerView != null) {
                // A null adapter means neither the cache nor an earlier response filled the row,
                // so a list error is shown in its place. With cached lessons on screen, the
                // failure stays silent.
                if(latestLesson_recyclerView.getAdapter() == null) {
                    ConnectivityDialogs.showListError(this.getContext(), latestLesson_recyclerView, "latest", t);
                }
            }
        }
    }

    @Override
    public <T> void onRequestSuccess(T original, T response, int callId) {
        // Each case reads the cache again, because it may have been written since the request was
        // sent.
        switch (callId) {
            case 114:
                try {
                    String cachedLatest = cachePreferences.getString("homeScreenLatestCache", "");

                    // Latest lessons are read from response, while the course and free cases below
                    // read original.
                    LessonByResponse lessonByResponse = (LessonByResponse) response;

                    Type objectB = new TypeToken<List<LibraryLesson>>() {
                    }.getType();
                    // First response with no cache: the lessons are stored as JSON and shown, and
                    // the method returns before any comparison.
                    if (cachedLatest.equals("")) {
                        cacheEditor.putString("homeScreenLatestCache", new Gson().toJson(lessonByResponse.getLessons()));
                        cacheEditor.apply();

                        LibraryLessonAdapter libraryLessonAdapter = new LibraryLessonAdapter(getContext(), lessonByResponse.getLessons());
                        RecyclerView.LayoutManager dictionaryWordLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                        latestLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                        latestLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                        latestLesson_recyclerView.setAdapter(libraryLessonAdapter);

                        return;
                    }
                    // Compared by lesson ids in order. For example, a cache [a, b, c] and a
                    // response [d, a, b] differ, so the new list is stored and shown. An identical
                    // list leaves both the cache and the row as they are.
                    List<LibraryLesson> cachedObject = new Gson().fromJson(cachedLatest, objectB);
                    List<LibraryLesson> newObject = lessonByResponse.getLessons();
                    // An empty or null response never overwrites a non-empty cache.
                    if (newObject != null && !newObject.isEmpty()) {
                        boolean isNewer = !sameLessonIds(cachedObject, newObject);
                        if (isNewer) {
                            cacheEditor.putString("homeScreenLatestCache", new Gson().toJson(newObject));
                            cacheEditor.apply();
                            LibraryLessonAdapter libraryLessonAdapter = new LibraryLessonAdapter(getContext(), newObject);
                            RecyclerView.LayoutManager dictionaryWordLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                            latestLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                            latestLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                            latestLesson_recyclerView.setAdapter(libraryLessonAdapter);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
                }
                return;
            case 115:
                try {
                    String cachedCourses = cachePreferences.getString("homeScreenCourseCache", "");
                    Type objectB = new TypeToken<List<GetCourses>>() {
                    }.getType();
                    List<GetCourses> response2 = (List<GetCourses>) original;
                    // With no cache, the courses are stored and shown right away.
                    if (cachedCourses.equals("")) {
                        cacheEditor.putString("homeScreenCourseCache", new Gson().toJson(response2));
                        cacheEditor.apply();

                        HomeCoursesAdapter getCoursesHomeAdapter = new HomeCoursesAdapter(response2, getContext());
                        RecyclerView.LayoutManager coursesHomeLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                        courses_recyclerView.setLayoutManager(coursesHomeLayoutManager);
                        courses_recyclerView.setItemAnimator(new DefaultItemAnimator());
                        courses_recyclerView.setAdapter(getCoursesHomeAdapter);

                        return;
                    }
                    List<GetCourses> stuff = (List<GetCourses>) new Gson().fromJson(cachedCourses, objectB);
                    // With a cache, only the first course ids are compared. On a difference just
                    // the stored JSON is replaced and the row keeps showing the older list until
                    // the next loadCourses. An empty list on either side skips the check.
                    if (stuff.size() > 0 && response2.size() > 0) {
                        if (stuff.get(0).getCourse_id() != response2.get(0).getCourse_id()) {
                            cacheEditor.putString("homeScreenCourseCache", new Gson().toJson(response2));
                            cacheEditor.apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
                }
                return;
            case 125:
                try {
                    String cachedFree = cachePreferences.getString("homeScreenFreeCache", "");
                    // Free lessons are read from original, not response.
                    List<LibraryLesson> response2 = (List<LibraryLesson>)original;
                    // The cache is parsed as raw JSON objects here, so its first entry's "video"
                    // field can be compared with the response's first video.
                    Type objectB = new TypeToken<List<JsonObject>>(){}.getType();
                    if(cachedFree.equals("")) {
                        cacheEditor.putString("homeScreenFreeCache", new Gson().toJson(response2));
                        cacheEditor.apply();

                        LibraryLessonAdapter libraryLessonAdapter = new LibraryLessonAdapter(getContext(), response2);
                        RecyclerView.LayoutManager dictionaryWordLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                        freeLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                        freeLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                        freeLesson_recyclerView.setAdapter(libraryLessonAdapter);

                        return;
                    }
                    List<JsonObject> stuff = new Gson().fromJson(cachedFree, objectB);
                    if(stuff.size()>0 && response2.size()>0) {
                        // On a different first video only the cache is rewritten; the row is not
                        // redrawn. The get("video") lookup assumes the cached object has that
                        // field, and any exception it raises is caught and logged below.
                        if(!stuff.get(0).get("video").getAsString().equals(response2.get(0).getVideo())) {
                            cacheEditor.putString("homeScreenFreeCache", new Gson().toJson(response2));
                            cacheEditor.apply();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
                }
                return;
            case 203:
                try {
                    IncompleteLessons incompleteLessons = (IncompleteLessons) response;
                    // A non-empty list shows the history row with its own adapter; an empty one
                    // hides the row.
                    if (!incompleteLessons.getLessons().isEmpty()) {
                        showHistoryLessons();
                        HistoryLessonAdapter libraryLessonAdapter = new HistoryLessonAdapter(getContext(), incompleteLessons.getLessons());
                        RecyclerView.LayoutManager dictionaryWordLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                        historyLesson_recyclerView.setLayoutManager(dictionaryWordLayoutManager);
                        historyLesson_recyclerView.setItemAnimator(new DefaultItemAnimator());
                        historyLesson_recyclerView.setAdapter(libraryLessonAdapter);
                    } else {
                        hideHistory();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerKt.printLog(new Exception(e), Log.ERROR, "", "");
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRequestError(String message, int callId) {
        // The base class handles the error first; this override only adds the list error for
        // latest lessons.
        super.onRequestError(message, callId);
        if(callId == 114) {
            if(latestLesson_recyclerView != null) {
                if(latestLesson_recyclerView.getAdapter() == null) {
                    // The server message is cut to at most 120 characters. For example, a
                    // 300-character message keeps its first 120, and a null message leaves just
                    // "http: ".
                    Exception error = new Exception("http: " + (message != null ? message.substring(0, Math.min(120, message.length())) : ""));
                    ConnectivityDialogs.showListError(this.getContext(), latestLesson_recyclerView, "latest", error);
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the search action is consumed. Other actions return false, so the default handling
        // still runs.
        if(i == EditorInfo.IME_ACTION_SEARCH) {
            // An empty field is consumed without opening the dialog.
            if(!et_search.getText().toString().equals("")) {
                openDictionarySearch(et_search.getText().toString());
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the dictionary search dialog centred on the search field.
     */
    private void openDictionarySearch(String keyword) {
        DictionarySearcherDialog dialog = new DictionarySearcherDialog();
        // getLocationOnScreen fills the array with the field's top-left corner, and half the width
        // and height are added to reach its centre. For example, a field at (40, 600) sized 200 by
        // 48 gives (140, 624).
        int[] location = new int[]{0, 0};
        et_search.getLocationOnScreen(location);
        location[0] += et_search.getWidth() / 2;
        location[1] += et_search.getHeight() / 2;
        Bundle bundle = new Bundle();
        bundle.putIntArray("location", location);
        bundle.putString("keyword", keyword);

        dialog.setArguments(bundle);
        // Adds the dialog over the activity's root content view as a plain fragment transaction,
        // tagged "DictionarySearcher", rather than showing it with show().
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, dialog, "DictionarySearcher")
                .commit();
    }

}
