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
