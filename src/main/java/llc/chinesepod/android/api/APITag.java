/*
 * Named integer codes for API request kinds. -1 marks an error; the others run from 100 to 127 for
 * account, lesson, course, deck and vocabulary requests, then 200, 201 and 203.
 */
package llc.chinesepod.android.api;

public class APITag {
    public static final int
            ERROR = -1,
            LOGIN = 100,
            CREATE_USER = 101,
            GET_USER_INFO = 102,
            GET_CODE = 103,
            CHECK_CODE = 104,
            FORGOT_PASSWORD = 105,
            RENEW_PASSWORD = 106,
            GET_LESSONS = 107,
            GET_LESSON_DETAIL = 108,
            GET_LESSON_DETAIL_SLUG = 109,
            GET_VOCABULARY = 110,
            GET_DIALOGUE = 111,
            GET_EXPANSION = 112,
            GET_GRAMMAR = 113,
            GET_LATEST_LESSONS = 114,
            GET_LATEST_COURSES = 115,
            GET_COURSES = 116,
            VIEW_COURSES = 117,
            LOAD_MORE_LESSONS = 118,
            LOAD_MORE_COURSES = 119,
            GET_DECKS = 120,
            GET_WORDS = 121,
            REMOVE_FROM_DECK = 122,
            CHANGE_STATUS = 123,
            SUBMIT_REFERRAL = 124,
            GET_USERS_LESSONS = 125,
            ADD_USER_VOCAB = 126,
            ALL_LESSONS = 127,
            GET_MEDIASHOW = 200,
            LESSON_PROGRESS_UPDATE = 201,
            INCOMPLETE_ALL_LESSONS = 203;
}
