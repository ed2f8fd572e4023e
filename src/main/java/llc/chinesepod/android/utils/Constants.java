package llc.chinesepod.android.utils;

/**
 * SharedPreferences keys of the account settings, and the video API host.
 */
public class Constants {

    // The same keys as ApiConfig's, so both readers and writers of a value agree.
    public static final String CHINESEPOD_SESSION_ID = "session_id";
    public static final String CHINESEPOD_USER_ID = "user_id";
    public static final String CHINESEPOD_USERNAME = "username";
    public static final String CHINESEPOD_FIRST_NAME = "first_name";
    public static final String CHINESEPOD_LAST_NAME = "last_name";

    /**
     * Read when WistaAPIController builds a client; it follows ApiConfig.wistiaApiUrl as set when
     * this class is first loaded.
     */
    public static String WISTIA_BASE_URL = ApiConfig.wistiaApiUrl;
}
