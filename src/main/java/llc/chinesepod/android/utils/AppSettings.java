/*
 * Stores the signed-in user's profile and the app's playback, video, font, deck and offline
 * preferences in the default SharedPreferences. Getters read straight from the applied
 * preferences, while setters only stage values on one editor created in the constructor, so a
 * staged value is not visible to any getter until applyUpdate runs. updateUser, clearUser and
 * setRepeatSetting apply their own changes; the other setters need a later applyUpdate call. The
 * static view-choice fields are separate from the stored preferences and live only for the running
 * process.
 */
package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import llc.chinesepod.android.R;
import llc.chinesepod.android.interactos.NetworkMonitorImpl;
import llc.chinesepod.android.models.chinesepod.main.UserInfo;

public class AppSettings {
	private static final String PREF_SESSION_ID_LAST_UPDATED = "pref_session_id_last_updated";
	private static final String PREF_CHARACTER_FONT_SIZE = "pref_character_font_size";
	private static final String PREF_PINYIN_FONT_SIZE = "pref_pinyin_font_size";
	private static final String PREF_TARGET_FONT_SIZE = "pref_target_font_size";
	private static final String PREF_REPEAT = "pref_repeat";
	private static final String PREF_LESSON_ALWAYS_AWAKE = "pref_lesson_always_awake";
	private static final String PREF_USER_LAST_UPDATED = "pref_user_last_updated";
	
	/**
	 * Reads see only the last applied state; all writes go through the editor below.
	 */
	SharedPreferences sharedPreferences;
	/**
	 * Created once per instance, so puts from different setters pile up on it and are written
	 * together by the next applyUpdate.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Used by isOfflineMode to force offline when no network is available.
	 */
	NetworkMonitorImpl networkMonitor;
	
	
	/**
	 * updateUser checks whether this key is present to decide whether the server value may be
	 * written.
	 */
	public static final String PREF_TRADITIONAL = "pref_traditional";
 
	
	/**
	 * Audio streaming, video streaming and video download qualities are stored as strings and
	 * parsed to int by their getters, so a stored value must be a decimal number or parseInt
	 * throws.
	 */
	private static final String PREF_AUDIO_STREAMING_QUALITY = "pref_audio_streaming_quality";
	
	private static final String PREF_VIDEO_STREAMING_QUALITY = "pref_video_streaming_quality";
	private static final String PREF_VIDEO_DOWNLOAD_QUALITY = "pref_video_download_quality";
	
	private static final String OFFLINE_MODE = "downloaded_only";
	
	/**
	 * Audio quality values; AUDIO_STREAM_HQ_WIFI is used when nothing is stored.
	 */
	public static final int AUDIO_STREAM_LQ = 0;
	public static final int AUDIO_STREAM_HQ_WIFI = 1;
	public static final int AUDIO_STREAM_HQ = 2; 
	
	/**
	 * Video quality values; streaming defaults to VIDEO_AUTO and downloads default to VIDEO_720.
	 */
	public static final int VIDEO_AUTO = 0;
	public static final int VIDEO_224 = 224;
	public static final int VIDEO_360 = 360;
	public static final int VIDEO_540 = 540;
	public static final int VIDEO_720 = 720;
	public static final int VIDEO_1080 = 1080;
	
	/**
	 * setRepeatSetting accepts only these four values and ignores any other.
	 */
	public static final int REPEAT_MODE_OFF = 0;
	public static final int REPEAT_MODE_CONTINUOUS_ON = 1;
	public static final int REPEAT_MODE_CONTINUOUS_REPEAT = 2;
	public static final int REPEAT_MODE_SINGLE = 3;
	
	private static final String DECKS_SHUFFLE = "pref_decks_shuffle";
	private static final String DECKS_LOOP = "pref_decks_loop";
	private static final String DECKS_AUTOPLAY = "pref_decks_autoplay_audio";
	/**
	 * Range exposed through getMinFontSize and getMaxFontSize; the font-size setters store
	 * whatever value they are given.
	 */
	private static final int FONT_SIZE_MAX = 34;
	private static final int FONT_SIZE_MIN = 8;
	private static final int CHARACTER_FONT_SIZE_DEFAULT = 16;
	private static final int PINYIN_FONT_SIZE_DEFAULT = 16;
	private static final int TARGET_FONT_SIZE_DEFAULT = 16;
        /**
         * Layout resource ids for list items, held in static fields: shared by all instances, not
         * persisted, and back to these defaults whenever the process restarts.
         */
        public static int viewChoice = R.layout.item_lesson2;
        public static int viewChoice_Course= R.layout.item_lesson2;
        public static int viewChoice_playlist= R.layout.item_playlists;

    public static int getViewChoice_playlist() {
        return viewChoice_playlist;
    }

    public static void setViewChoice_playlist(int viewChoice_playlist) {
        AppSettings.viewChoice_playlist = viewChoice_playlist;
    }

    public static int getViewChoice() {
        return viewChoice;
    }

    public static void setViewChoice(int viewChoice) {
        AppSettings.viewChoice = viewChoice;
    }

    public static int getViewChoice_Course() {
        return viewChoice_Course;
    }

    public static void setViewChoice_Course(int viewChoice_Course) {
        AppSettings.viewChoice_Course = viewChoice_Course;
    }

    /**
     * Writes every put staged on the editor since the last apply; apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    public void applyUpdate(){
		editor.apply();
	}
	
	/**
	 * Both preference handles come from the context's default preferences file, so every instance
	 * reads and writes the same store.
	 */
	public AppSettings(Context context){
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sharedPreferences.edit();
		
		networkMonitor = new NetworkMonitorImpl(context);
	}
	
	
	public void updateUserEmail(String email){
		editor.putString("email", email);
	}
	public String getUserEmail(){
		// Empty string when no email has been stored or after clearUser has applied.
		return sharedPreferences.getString("email", ""); 
	}
	
	
	public void updateUserLoginSignature(String loginSignature){
		editor.putString("login_signature", loginSignature);
	}
	public String getUserLoginSignature(){
		return sharedPreferences.getString("login_signature", ""); 
	}
	
	/**
	 * Copies the server profile field by field onto the editor and applies once at the end, so all
	 * fields land together; the user-updated time is taken at call time.
	 */
	public void updateUser(UserInfo user){
		updateUserEmail(user.getEmail()); 
		updateUserFirstName(user.getFirst_name());
		updateUserLastName(user.getLast_name());
		updateUserUsername(user.getUsername());
		updateUserConfirmStatus(user.getConfirm_status());
		updateUserBio(user.getBio());
		// We only update the traditional from the API if the user has not set a value on their device.
		// The user can set a value regardless of the API.
		if(!sharedPreferences.contains(AppSettings.PREF_TRADITIONAL))
			updateUserUsesTraditional("traditional".equals(user.getUse_traditional_characters()) ? 1 : "simplified".equals(user.getUse_traditional_characters()) ? 0 : -1); 
		updateUserAccountType(user.getAccount_type());
		updateUserProductSubscribed(user.getProduct_subscribed());
		
		updateUserSubscriptionExpiry(user.getSubscription_expiry());
		updateUserLang(user.getLang());
		updateUserSessionId(user.getSession_id());
		updateUserId((int) user.getUser_id());
		updateLastUserUpdatedMillis(System.currentTimeMillis());
		applyUpdate();
	}
	public void updateUserFirstName(String firstName){
		editor.putString(Constants.CHINESEPOD_FIRST_NAME, firstName);
	}
	public String getUserFirstName(){
		return sharedPreferences.getString(Constants.CHINESEPOD_FIRST_NAME, ""); 
	}
	public void updateUserLastName(String lastName){
		editor.putString(Constants.CHINESEPOD_LAST_NAME, lastName);
	}
	public String getUserLastName(){
		return sharedPreferences.getString(Constants.CHINESEPOD_LAST_NAME, ""); 
	}
	public void updateUserUsername(String username){
		editor.putString(Constants.CHINESEPOD_USERNAME, username);
	}
	public void updateUserConfirmStatus(int confirmStatus){
		editor.putInt("confirm_status", confirmStatus);
	}
	public void updateUserBio(String bio){
		editor.putString("bio", bio);
	}
	
	public void updateUserLang(String lang){
		editor.putString("lang", lang);
	}
	
	public void updateUserAccountType(int accountType){
		editor.putInt("account_type", accountType);
	}
	/**
	 * 0 is returned both before any user is stored and after clearUser.
	 */
	public int getUserAccountType(){
		return sharedPreferences.getInt("account_type", 0); 
	}
	public void updateUserProductSubscribed(int productSubscribed){
		editor.putInt("product_subscribed", productSubscribed);
	}
	public void updateUserSubscriptionExpiry(String subscriptionExpiry){
		editor.putString("subscription_expiry", subscriptionExpiry);
	}
	public String getUserSubscriptionExpiry(){
		return sharedPreferences.getString("subscription_expiry", ""); 
	}
	/**
	 * Every session id write, including the empty one from clearUser, also restamps the session-id
	 * time; both are only staged until applyUpdate.
	 */
	public void updateUserSessionId(String sessionId){ 		
		updateLastSessionIdUpdatedMillis(System.currentTimeMillis());
		editor.putString(Constants.CHINESEPOD_SESSION_ID, sessionId);
	} 
	/**
	 * 0 means no session id has been written and applied yet.
	 */
	public long getLastSessionIdUpdatedMillis(){
		return sharedPreferences.getLong(PREF_SESSION_ID_LAST_UPDATED, 0); 
	} 
	public void updateUserId(int userId){
		editor.putInt(Constants.CHINESEPOD_USER_ID, userId);
	}
	public int getUserId(){
		// -1 means no user id, the same value clearUser writes.
		return sharedPreferences.getInt(Constants.CHINESEPOD_USER_ID, -1); 
	}
	public void updateLastUserUpdatedMillis(long userTime){
		editor.putLong(PREF_USER_LAST_UPDATED, userTime);
	}
	public long getLastUserUpdatedMillis(){
		return sharedPreferences.getLong(PREF_USER_LAST_UPDATED, 0); 
	}
	/**
	 * updateUser passes 1 for "traditional" and 0 for "simplified"; any other server value becomes
	 * -1.
	 */
	public void updateUserUsesTraditional(int usesTraditional){
		// Values other than 0 and 1 leave the setting unchanged
		switch(usesTraditional){
		case 0:
			updateUserUsesTraditional(false);
			break;
		case 1:
			updateUserUsesTraditional(true);
			break;
		}
		
	}
	public void updateUserUsesTraditional(boolean active){
		editor.putBoolean(PREF_TRADITIONAL, active);
	}
	/**
	 * Defaults to false when neither the user nor the server has set a value.
	 */
	public boolean getUserUsesTraditional(){
		return sharedPreferences.getBoolean(PREF_TRADITIONAL, false); 
	}
	
	
	public void updateLastSessionIdUpdatedMillis(long userTime){
		editor.putLong(PREF_SESSION_ID_LAST_UPDATED, userTime);
	}
	
	
	public String getUserSessionId(){
		return sharedPreferences.getString(Constants.CHINESEPOD_SESSION_ID, "");
	}
	public String getUserUsername(){
		return sharedPreferences.getString(Constants.CHINESEPOD_USERNAME, "");
	}
	
	/**
	 * Reads applied values only, so a session id staged but not yet applied does not count; both
	 * the session id and the login signature must be non-empty.
	 */
	public boolean hasValidUser(){
		return (!getUserSessionId().equals(""))
				&& !getUserLoginSignature().equals("");
	}
	/**
	 * Resets session, id, profile and subscription fields to empty or sentinel values and applies
	 * them; the empty session id makes hasValidUser return false.
	 */
	public void clearUser(){
		updateUserSessionId("");
		updateUserId(-1);
		
		updateUserUsername(""); 
		updateUserEmail("");
		updateUserLang("");
		updateUserBio("");
		updateUserConfirmStatus(-1);
		updateUserAccountType(0);
		updateUserProductSubscribed(-1);
		updateUserSubscriptionExpiry("");
		
		updateUserUsesTraditional(false);
		
		applyUpdate();
	}
	
	
	/**
	 * With nothing stored the default string is "1", which parses to AUDIO_STREAM_HQ_WIFI.
	 */
	public int getAudioStreamQualitySetting(){
		return Integer.parseInt( sharedPreferences.getString(PREF_AUDIO_STREAMING_QUALITY, AppSettings.AUDIO_STREAM_HQ_WIFI+"") );
	} 

	public int getVideoStreamingQualitySetting(){
		return Integer.parseInt( sharedPreferences.getString(PREF_VIDEO_STREAMING_QUALITY, AppSettings.VIDEO_AUTO+"") );
	}
	
	public int getVideoDownloadQualitySetting(){
		return Integer.parseInt( sharedPreferences.getString(PREF_VIDEO_DOWNLOAD_QUALITY, AppSettings.VIDEO_720+"") );
	} 
	
	/**
	 * With no network available this returns true whatever the stored flag says; with a network it
	 * returns the stored choice, default false.
	 */
	public boolean isOfflineMode(){ 
		if(networkMonitor.getCurrentState().isAvailable()){
			return sharedPreferences.getBoolean(OFFLINE_MODE, false);
		} else {
			return true;
		}
	}
	public void setOfflineMode(boolean isOfflineMode){
		editor.putBoolean(OFFLINE_MODE, isOfflineMode);
	}
	
	
	public int getUserConfirmStatus(){
		return sharedPreferences.getInt("confirm_status", 0); 
	}
	public int getUserProductSubscribed(){
		return sharedPreferences.getInt("product_subscribed", 0); 
	}
	
	
	/**
	 * Applies immediately, unlike most setters; a mode outside the four REPEAT_MODE constants is
	 * dropped without writing or applying, leaving any staged changes pending.
	 */
	public void setRepeatSetting(int mode){
		if(mode == REPEAT_MODE_OFF || mode == REPEAT_MODE_CONTINUOUS_ON || mode == REPEAT_MODE_CONTINUOUS_REPEAT || mode == REPEAT_MODE_SINGLE){
			editor.putInt(PREF_REPEAT, mode);
			applyUpdate();
		}
	}
	
	public int getRepeatSetting(){
		return sharedPreferences.getInt(PREF_REPEAT, REPEAT_MODE_OFF);
	}
	
	/**
	 * Stages all three sizes back to 16; they take effect only after applyUpdate.
	 */
	public void clearFontSize(){
		editor.putInt(PREF_CHARACTER_FONT_SIZE, CHARACTER_FONT_SIZE_DEFAULT);
		editor.putInt(PREF_PINYIN_FONT_SIZE, PINYIN_FONT_SIZE_DEFAULT);
		editor.putInt(PREF_TARGET_FONT_SIZE, TARGET_FONT_SIZE_DEFAULT);
	}
	
	
	public int getCharacterFontSize(){
		return sharedPreferences.getInt(PREF_CHARACTER_FONT_SIZE, CHARACTER_FONT_SIZE_DEFAULT);
	}
	
	public void setCharacterFontSize(int size){
		editor.putInt(PREF_CHARACTER_FONT_SIZE, size);
	}
	
	public int getPinyinFontSize(){
		return sharedPreferences.getInt(PREF_PINYIN_FONT_SIZE, PINYIN_FONT_SIZE_DEFAULT);
	}
	
	public void setPinyinFontSize(int size){
		editor.putInt(PREF_PINYIN_FONT_SIZE, size);
	}
	
	
	public int getTargetFontSize(){
		return sharedPreferences.getInt(PREF_TARGET_FONT_SIZE, TARGET_FONT_SIZE_DEFAULT);
	}
	
	public void setTargetFontSize(int size){
		editor.putInt(PREF_TARGET_FONT_SIZE, size);
	}
	
	
	public boolean getDecksShuffle(){
		return sharedPreferences.getBoolean(DECKS_SHUFFLE, false);
	}
	
	public void setDecksShuffle(boolean decksShuffle){
		editor.putBoolean(DECKS_SHUFFLE, decksShuffle);
	}
	
	/**
	 * Looping defaults to on, while shuffle and autoplay default to off.
	 */
	public boolean getDecksLoop(){
		return sharedPreferences.getBoolean(DECKS_LOOP, true);
	}
	
	public void setDecksLoop(boolean decksLoop){
		editor.putBoolean(DECKS_LOOP, decksLoop);
	}

	
	public boolean isKeepLessonAlwaysAwake(){
		return sharedPreferences.getBoolean(PREF_LESSON_ALWAYS_AWAKE, false);
	}
	
	public void updateIsKeepAlwaysAwake(boolean keepAlwaysAwake){
		editor.putBoolean(PREF_LESSON_ALWAYS_AWAKE, keepAlwaysAwake);
	}
	
	public boolean getDecksAutoplayAudio(){
		return sharedPreferences.getBoolean(DECKS_AUTOPLAY, false);
	}
	
	public void setDecksAutoplayAudio(boolean decksAutoplayAudio){
		editor.putBoolean(DECKS_AUTOPLAY, decksAutoplayAudio);
	}


	public int getMaxFontSize() {
		return FONT_SIZE_MAX;
	}


	public int getMinFontSize() {
		return FONT_SIZE_MIN;
	}
}
