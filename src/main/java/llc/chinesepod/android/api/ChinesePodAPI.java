package llc.chinesepod.android.api;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Single;

import llc.chinesepod.android.models.chinesepod.IntroVideo;
import llc.chinesepod.android.models.chinesepod.LoginRequest;
import llc.chinesepod.android.models.chinesepod.NewWords;
import llc.chinesepod.android.models.chinesepod.TokenResponse;
import llc.chinesepod.android.models.chinesepod.courses.Course;
import llc.chinesepod.android.models.chinesepod.courses.GetCourses;
import llc.chinesepod.android.models.chinesepod.decks.Deck;
import llc.chinesepod.android.models.chinesepod.decks.RemoveFromDeckResponse;
import llc.chinesepod.android.models.chinesepod.decks.RenameDeckResponse;
import llc.chinesepod.android.models.chinesepod.decks.ReviewStatsParam;
import llc.chinesepod.android.models.chinesepod.decks.SearchWordsResponse;
import llc.chinesepod.android.models.chinesepod.decks.VocabularyStats;
import llc.chinesepod.android.models.chinesepod.decks.Words;
import llc.chinesepod.android.models.chinesepod.lessons.AllDialogues;
import llc.chinesepod.android.models.chinesepod.lessons.ExpansionObject;
import llc.chinesepod.android.models.chinesepod.lessons.GrammarGroup2;
import llc.chinesepod.android.models.chinesepod.lessons.IncompleteLessons;
import llc.chinesepod.android.models.chinesepod.lessons.LessonByResponse;
import llc.chinesepod.android.models.chinesepod.lessons.LessonDetail;
import llc.chinesepod.android.models.chinesepod.lessons.LessonProgressRequest;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.models.chinesepod.lessons.SentenceRequest;
import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;
import llc.chinesepod.android.models.chinesepod.main.ForgotPasswordResponse;
import llc.chinesepod.android.models.chinesepod.main.GetUserInfoData;
import llc.chinesepod.android.models.chinesepod.main.RenewPasswordResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The web API, relative to ApiConfig.apiBaseUrl. ChinesePodAPIController adds the bearer token
 * and the client headers to every request. Reads are GETs with query parameters; writes are POSTs
 * with a JSON body or form fields.
 */
public interface ChinesePodAPI {

    //region Account

    @POST("auth/login")
    Call<TokenResponse> login(@Body LoginRequest request);

    /**
     * The reply carries token and refreshToken on success, and error_code or code on failure,
     * also in an error body.
     */
    @FormUrlEncoded
    @POST("auth/signup")
    Call<ResponseBody> signupWithPassword(@Field("email") String email,
                                          @Field("password") String password,
                                          @Field("name") String name,
                                          @Field("optIn") boolean optIn,
                                          @Field("clientId") String clientId,
                                          @FieldMap Map<String, String> referrer);

    /**
     * The older sign-up by email alone; the account's password is set through the emailed link.
     */
    @FormUrlEncoded
    @POST("auth/signup-email")
    Call<ResponseBody> createUser(@Field("email") String email,
                                  @Field("optIn") boolean optIn,
                                  @Field("acceptTerms") boolean acceptTerms,
                                  @FieldMap Map<String, String> referrer);

    @FormUrlEncoded
    @POST("auth/google")
    Call<TokenResponse> googleSignIn(@Field("idToken") String idToken,
                                     @Field("clientId") String clientId,
                                     @FieldMap Map<String, String> referrer);

    @FormUrlEncoded
    @POST("token/guest")
    Call<TokenResponse> guestToken(@Field("deviceId") String deviceId);

    @FormUrlEncoded
    @POST("auth/forgot-password")
    Call<ForgotPasswordResponse> forgotPassword(@Field("email") String email);

    @FormUrlEncoded
    @POST("auth/renew-password")
    Call<RenewPasswordResponse> renewPassword(@Field("code") String code,
                                              @Field("password") String password);

    @GET("user/info")
    Observable<GetUserInfoData> getUserInfo2();

    /**
     * Stores one account setting, e.g. key "level" with a level name.
     */
    @FormUrlEncoded
    @POST("user/setting")
    Observable<Response<ResponseBody>> setUserCharset(@Field("key") String key,
                                                      @Field("value") String value);

    /**
     * Body: code and deviceId. A code already in use answers 409.
     */
    @POST("connect/start")
    Call<JsonObject> connectStart(@Body JsonObject body);

    /**
     * Answers connected, and once the code is confirmed in a browser, token and refreshToken.
     */
    @GET("connect/status")
    Call<JsonObject> connectStatus(@Query("code") String code,
                                   @Query("deviceId") String deviceId);

    //endregion

    //region Android device

    /**
     * Answers stored and settings.
     */
    @GET("android/settings")
    Call<JsonObject> getAndroidSettings();

    @PUT("android/settings")
    Call<JsonObject> putAndroidSettings(@Body JsonObject settings);

    @POST("android/usage")
    Call<JsonObject> postAndroidUsage(@Body JsonObject usage);

    @POST("android/install")
    Call<JsonObject> postAndroidInstall(@Body JsonObject install);

    @POST("android/feedback")
    Call<JsonObject> postAppFeedback(@Body JsonObject feedback);

    //endregion

    //region Lessons

    @GET("lessons/intro-video")
    Observable<IntroVideo> introVdieo();

    @GET("lessons/latest")
    Call<LessonByResponse> getLatestLessons(@Query("limit") int limit,
                                            @Query("offset") int offset);

    /**
     * The free lessons, newest first.
     */
    @GET("lessons/free")
    Call<List<LibraryLesson>> getAllLessons(@Query("limit") int limit);

    /**
     * Each list is sent as a repeated parameter; empty strings and lists filter nothing.
     */
    @GET("lessons/search")
    Observable<LessonByResponse> searchLessons(@Query("query") String query,
                                               @Query("offset") int offset,
                                               @Query("level") List<String> levels,
                                               @Query("filter") List<String> filters,
                                               @Query("video") String video,
                                               @Query("show") List<String> shows);

    @GET("lessons/get-details")
    Single<LessonDetail> getLessonDetailRx(@Query("slug") String slug);

    @GET("lessons/get-vocab")
    Call<List<VocabularyWord>> getVocabulary(@Query("id") String lessonId);

    @GET("lessons/get-dialogue")
    Call<AllDialogues> getDialogue(@Query("id") String lessonId);

    @GET("lessons/get-expansion")
    Call<List<ExpansionObject>> getExpansion(@Query("id") String lessonId);

    @GET("lessons/get-grammar")
    Call<List<GrammarGroup2>> getGrammar(@Query("id") String lessonId);

    @FormUrlEncoded
    @POST("lessons/bookmark")
    Observable<Response<ResponseBody>> bookmarkunbookmarklesson(@Field("id") String lessonId,
                                                                @Field("bookmark") boolean bookmark);

    @FormUrlEncoded
    @POST("lessons/studied")
    Observable<Response<ResponseBody>> studiedunstudied(@Field("id") String lessonId,
                                                        @Field("studied") boolean studied);

    @POST("lessons/progress")
    Call<ResponseBody> updateLessonProgress(@Body LessonProgressRequest request);

    @GET("dashboard/incomplete")
    Call<IncompleteLessons> getContinuousWatching();

    //endregion

    //region Courses

    @GET("courses")
    Observable<List<GetCourses>> getCourses2();

    @GET("courses/latest")
    Call<List<GetCourses>> getLatestCourses();

    /**
     * categories is a comma-separated list; studied is "", "saved" or "true".
     */
    @GET("courses/search")
    Observable<List<GetCourses>> searchCourses(@Query("keyword") String keyword,
                                               @Query("categories") String categories,
                                               @Query("studied") String studied);

    @GET("courses/view")
    Call<Course> viewCourse(@Query("id") int courseId);

    @FormUrlEncoded
    @POST("courses/save")
    Observable<ResponseBody> saveCourse(@Field("id") int courseId,
                                        @Field("saved") boolean saved);

    //endregion

    //region Decks and words

    @GET("decks")
    Observable<List<Deck>> getDecks2();

    @FormUrlEncoded
    @POST("decks/create")
    Observable<Response<RenameDeckResponse>> createDeck(@Field("tag") String tag);

    @FormUrlEncoded
    @POST("decks/rename")
    Observable<Response<RenameDeckResponse>> renameDeck(@Field("id") String deckId,
                                                        @Field("tag") String tag);

    @FormUrlEncoded
    @POST("decks/delete")
    Observable<Response<ResponseBody>> deleteDeck(@Field("id") int deckId);

    /**
     * deckId is a deck's server id or "all".
     */
    @GET("decks/stats")
    Observable<Response<VocabularyStats>> deckStats(@Query("deckId") Object deckId);

    /**
     * The whole vocabulary, answered under "vocabulary".
     */
    @GET("decks/all-words")
    Observable<Words> getAllWords();

    /**
     * One deck's words, answered under "words".
     */
    @GET("decks/words")
    Observable<Words> getReviewWords(@Query("deckId") String deckId,
                                     @Query("all") boolean all);

    /**
     * Body: deckId and a wordId list of user vocabulary ids.
     */
    @POST("decks/add-word")
    Observable<ResponseBody> addWord(@Body Map<String, Object> body);

    @FormUrlEncoded
    @POST("decks/remove-word")
    Observable<Response<RemoveFromDeckResponse>> removeFromDeck(@Field("id") Integer userVocabularyId);

    /**
     * Body: "reviews", a list of review results. Answers a JSON array whose entries carry the
     * word's new progress.
     */
    @POST("decks/review")
    Observable<ResponseBody> updateWordStatus(@Body Map<String, List<ReviewStatsParam>> reviews);

    @POST("decks/add-sentence")
    Call<Void> addSentence(@Body SentenceRequest request);

    //endregion

    //region Dictionary

    @GET("dictionary/search")
    Observable<SearchWordsResponse> searchWords(@Query("query") String query);

    @GET("dictionary/word")
    Observable<NewWords> getWordDictionary(@Query("word") String word,
                                           @Query("query") String query);

    //endregion
}
