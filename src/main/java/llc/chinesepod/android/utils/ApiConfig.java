package llc.chinesepod.android.utils;

/**
 * All values are public mutable statics, so any code can replace them at runtime. The two tokens
 * start empty.
 */
public class ApiConfig {
    public static String accessToken = "";
    public static String apiBaseUrl = "https://www.learnapp.example/api/v1/";
    public static String adsUrl = "https://www.learnapp.example/api/v1/ads/android-app";


    public static String signinUrl = "https://learnapp.example/accounts/signin/ws";
    public static String paymentsUrl = "https://learnapp.example/accounts/payments/";
    public static String checkoutUrl = "https://www.learnapp.example/checkout?trial=yes";


    public static String s3ContentsUrl = "https://s3contents.learnapp.example/";
    public static String courseImagesUrl = "https://learnapp.example/images/courses/";
    // Content, web and third-party hosts, so that every host the app reaches is set here.
    public static String courseAssetsUrl = "https://s3.amazonaws.com/course-assets/images/courses/";
    public static String contentUrl = "https://content.learnapp.example/";
    public static String cdnUrl = "https://cdn.learnapp.example/";
    public static String webAppUrl = "https://www.learnapp.example/app/";
    public static String populateUrl = "https://www.learnapp.example/api/v1.0/populate/";
    public static String websiteUrl = "https://www.learnapp.example/";
    public static String strokeDataUrl = "https://cdn.jsdelivr.net/npm/hanzi-writer-data@2.0.1/";
    public static String wistiaApiUrl = "https://api.wistia.com/v1/";
    public static String wistiaPlayerUrl = "https://fast.wistia.net/assets/external/E-v1.js";
    public static String connectivityCheckUrl = "https://www.google.com/generate_204";
    public static String pendingToken = "";



    /**
     * These are the keys on the sharedpreferences that get used a lot.
     * You don't want to type them by hand and accidentally miss use them.
     */
    public static String sessionIdKey = "session_id";
    /**
     * Use these constants as the SharedPreferences keys so every reader and writer agrees.
     */
    public static String userIdKey = "user_id";
    public static String userIdLongKey = "user_id_long";
    public static String usernameKey = "username";
    public static String firstNameKey = "first_name";
    public static String lastNameKey = "last_name";

}
