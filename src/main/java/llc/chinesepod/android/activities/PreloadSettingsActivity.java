/*
 * Runs the screen where the user sets how much lesson media to preload: a size from 10 to 500 MB,
 * which media to fetch, and whether to fetch only on Wi-Fi or always. Every change is written to
 * the local preferences at once and sent to the cloud after a short pause. On pause, any upload
 * still waiting is sent straight away. While the device is not logged in, the screen also runs a
 * pairing flow. It shows a random code, registers it with the server, and polls every 3 seconds.
 * When the server reports the code as connected, it takes over the returned token as a login.
 */
package llc.chinesepod.android.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Locale;

import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.models.chinesepod.main.GetUserInfoData;
import llc.chinesepod.android.models.chinesepod.main.UserInfo;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.AudioCache;
import llc.chinesepod.android.utils.CloudSettingsSync;
import llc.chinesepod.android.utils.InstallReporter;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.utils.UserLevelManager;
import llc.chinesepod.android.utils.UserPreferences;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreloadSettingsActivity extends BaseActivity {

	private UserPreferences settings;
	private SeekBar preloadSeekBar;
	private TextView preloadMbText, usedText, explainText, savedText;
	private View explainCard, connectSection;
	private TextView[] mediaButtons;
	private TextView[] wifiButtons;
	private TextView connectCodeText, connectStateText;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Makes the explanation card fade in only once for each activity instance.
	 */
	private boolean explainShown;
	/**
	 * Set while loadSettings writes stored values into the widgets, so savePreloadSettings returns
	 * without saving values that were only being displayed.
	 */
	private boolean updatingUi;
	/**
	 * True from the time an upload is scheduled until finishSyncTask runs or onPause sends the
	 * upload itself.
	 */
	private boolean syncPending;
	private final Runnable finishSyncTask = () -> {
		syncPending = false;
		CloudSettingsSync.uploadSettings(this, settings,
				PreloadSettingsActivity.this::showSavedText);
	};

	private String connectCode;
	private boolean codeAccepted;
	private boolean loginInProgress;

	/**
	 * Reschedules itself every 3000 ms while the activity is alive and the connect section is
	 * visible. Once the section is hidden the chain stops. It only polls after the server has
	 * accepted the code and while no login is running.
	 */
	private final Runnable pollConnectTask = new Runnable() {
		@Override
		public void run() {
			if (isFinishing() || isDestroyed()) return;
			if (connectSection.getVisibility() != View.VISIBLE) return;
			if (codeAccepted && !loginInProgress) pollConnectStatus();
			handler.postDelayed(this, 3000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preload_settings);
		settings = app.appComponent;

		findViewById(R.id.btn_preload_back).setOnClickListener(v -> finish());

		View logoutBtn = findViewById(R.id.btn_settings_logout);
		logoutBtn.setVisibility(app.appComponent.isLoggedIn()
				? View.VISIBLE : View.GONE);
		logoutBtn.setOnClickListener(v -> NavigationKt.logout(this));

		connectSection = findViewById(R.id.section_connect);
		connectCodeText = findViewById(R.id.tv_connect_code);
		connectStateText = findViewById(R.id.tv_connect_state);
		// Shown in exactly the opposite case to the logout button, so only one of the two is
		// visible.
		connectSection.setVisibility(
				app.appComponent.isLoggedIn() ? View.GONE : View.VISIBLE);
		findViewById(R.id.tv_connect_url).setOnClickListener(v -> {
			// Any exception from startActivity, such as no app being able to open the link, is
			// swallowed and the tap simply does nothing.
			try {
				Intent open = new Intent(Intent.ACTION_VIEW,
						Uri.parse(ApiConfig.websiteUrl + "connect"));
				startActivity(open);
			} catch (Exception ignored) {}
		});

		preloadSeekBar = findViewById(R.id.sb_preload_mb);
		preloadMbText = findViewById(R.id.tv_preload_mb);
		usedText = findViewById(R.id.tv_preload_used);
		explainCard = findViewById(R.id.card_preload_explain);
		explainText = findViewById(R.id.tv_preload_explain);
		savedText = findViewById(R.id.tv_preload_saved);
		mediaButtons = new TextView[] {
				findViewById(R.id.btn_media_audio),
				findViewById(R.id.btn_media_video),
				findViewById(R.id.btn_media_both)
		};
		wifiButtons = new TextView[] {
				findViewById(R.id.btn_when_wifi),
				findViewById(R.id.btn_when_always)
		};

		// Progress 0..490 maps to mb = progress + 10, so progress 0 means 10 MB and 490 means 500
		// MB.
		preloadSeekBar.setMax(490); // 10..500 MB
		preloadSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar s, int progress, boolean byUser) {
				int mb = progress + 10;
				preloadMbText.setText(getString(R.string.settings_preload_mb, mb));
				explainText.setText(explainFor(mb));
				// Changes made in code, as loadSettings makes them, update the text but do not
				// reveal the card.
				if (byUser) showExplain();
			}
			@Override public void onStartTrackingTouch(SeekBar s) { showExplain(); }
			@Override
			public void onStopTrackingTouch(SeekBar s) { savePreloadSettings(); }
		});

		String[] media = {"audio", "video", "both"};
		for (int i = 0; i < mediaButtons.length; i++) {
			final int index = i;
			mediaButtons[i].setOnClickListener(v -> {
				selectOption(mediaButtons, index);
				savePreloadSettings();
			});
			// The tags are the values stored in the preferences, so their order must match the
			// index mapping in loadSettings.
			mediaButtons[i].setTag(media[i]);
		}

		String[] when = {"wifi", "always"};
		for (int i = 0; i < wifiButtons.length; i++) {
			final int index = i;
			wifiButtons[i].setOnClickListener(v -> {
				selectOption(wifiButtons, index);
				savePreloadSettings();
			});
			wifiButtons[i].setTag(when[i]);
		}

		loadSettings();
		// Fetch the saved settings in the background and refresh the screen
		// once they arrive.
		CloudSettingsSync.downloadSettings(this, settings, enabled -> {
			// A false enabled leaves the screen as it was loaded from local settings.
			if (isFinishing() || isDestroyed() || !enabled) return;
			loadSettings();
		});
	}

	private void loadSettings() {
		updatingUi = true;
		// Assumes the stored size lies in 10..500; for example, 120 MB gives progress 110.
		preloadSeekBar.setProgress(settings.getPreloadMb() - 10);
		preloadMbText.setText(getString(R.string.settings_preload_mb, settings.getPreloadMb()));
		explainText.setText(explainFor(settings.getPreloadMb()));
		String media = settings.getPreloadMedia();
		// Any value other than audio or video, null included, selects index 2, the both button.
		selectOption(mediaButtons, "audio".equals(media) ? 0
				: "video".equals(media) ? 1 : 2);
		// Only always selects index 1; any other value, null included, selects Wi-Fi.
		selectOption(wifiButtons, "always".equals(settings.getPreloadWhen()) ? 1 : 0);
		updatingUi = false;
		updateUsedSize();
	}

	private void selectOption(TextView[] buttons, int index) {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setActivated(i == index);
			buttons[i].setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
			buttons[i].setTextColor(i == index ? 0xFF8B0000 : 0xFF424242);
		}
	}

	private String explainFor(int mb) {
		// Thresholds are inclusive: up to 60 MB gives the few text, 61 to 200 gives the dozen
		// text, and above 200 gives the many text. For example, 150 gives dozen.
		if (mb <= 60) return getString(R.string.settings_preload_explain_few);
		if (mb <= 200) return getString(R.string.settings_preload_explain_dozen);
		return getString(R.string.settings_preload_explain_many);
	}

	private void showExplain() {
		if (explainShown) return;
		explainShown = true;
		explainCard.setAlpha(0f);
		explainCard.setVisibility(View.VISIBLE);
		explainCard.animate().alpha(1f).setDuration(300).start();
	}

	private void showSavedText(CloudSettingsSync.SignupChoice choice) {
		if (isFinishing() || isDestroyed()) return;
		// ACCOUNT and LATER get their own text; any other choice, PHONE and null included, gets
		// the phone text.
		savedText.setText(choice == CloudSettingsSync.SignupChoice.ACCOUNT
				? R.string.settings_saved_account
				: choice == CloudSettingsSync.SignupChoice.LATER
				? R.string.settings_saved_later
				: R.string.settings_saved_phone);
		savedText.setVisibility(View.VISIBLE);
	}

	private void savePreloadSettings() {
		if (updatingUi) return;
		settings.savePreloadSettings(preloadSeekBar.getProgress() + 10,
				selectedTag(mediaButtons), selectedTag(wifiButtons));
		// Runs after the new values are saved, so the cache compares against the updated
		// preferences.
		AudioCache.releaseCacheIfChanged(this);
		updateUsedSize();
		// Reports the local save at once; the text may be replaced when the delayed upload reports
		// its own choice.
		showSavedText(CloudSettingsSync.SignupChoice.PHONE);
		// Upload only after the user pauses tapping/dragging.
		handler.removeCallbacks(finishSyncTask);
		syncPending = true;
		// Each new change resets the 800 ms timer. Three changes 300 ms apart therefore produce
		// one upload, 800 ms after the last change.
		handler.postDelayed(finishSyncTask, 800);
	}

	private String selectedTag(TextView[] buttons) {
		for (TextView b : buttons) if (b.isActivated()) return String.valueOf(b.getTag());
		// When no button is activated, falls back to the last button's tag, which is both for
		// media and always for the Wi-Fi choice.
		return String.valueOf(buttons[buttons.length - 1].getTag());
	}

	private void updateUsedSize() {
		long bytes = 0;
		try {
			// Any failure leaves the size at 0 bytes.
			bytes = AudioCache.getCachedBytes(this);
		} catch (Exception ignored) {}
		// Uses decimal megabytes. Below 1,000,000 bytes it shows one decimal, so 420,000 bytes
		// gives 0.4 MB; otherwise it rounds, so 12,600,000 bytes gives 13 MB.
		String size = bytes < 1_000_000
				? String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)
				: String.format(Locale.US, "%d MB", Math.round(bytes / 1_000_000.0));
		usedText.setText(getString(R.string.settings_preload_used, size, settings.getPreloadMb()));
	}

	// One-time pairing code shown on screen while this device is not logged in.
	private static String generateConnectCode() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ";
		SecureRandom random = new SecureRandom();
		return "" + letters.charAt(random.nextInt(letters.length()))
				+ random.nextInt(10) + "="
				+ letters.charAt(random.nextInt(letters.length()))
				+ letters.charAt(random.nextInt(letters.length()))
				+ random.nextInt(10);
	}

	/**
	 * Called on every resume. An existing code is reused and a new one is made only when none
	 * exists yet.
	 */
	private void startConnect() {
		if (connectSection.getVisibility() != View.VISIBLE) return;
		if (loginInProgress) return;
		if (connectCode == null) connectCode = generateConnectCode();
		connectCodeText.setText(connectCode);
		connectStateText.setText(R.string.settings_connect_waiting);
		requestConnectCode(0);
		// Removing first keeps a single polling chain even if the screen is resumed repeatedly.
		handler.removeCallbacks(pollConnectTask);
		handler.postDelayed(pollConnectTask, 3000);
	}

	private void requestConnectCode(int attempt) {
		// Polling pauses until this request succeeds, so the server is never asked about a code it
		// has not accepted.
		codeAccepted = false;
		JsonObject body = new JsonObject();
		body.addProperty("code", connectCode);
		body.addProperty("deviceId", settings.getOrCreateGuestDeviceId());
		new ChinesePodAPIController<>().getCP().connectStart(body)
				.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (isFinishing() || isDestroyed()) return;
				if (response.isSuccessful()) {
					codeAccepted = true;
					return;
				}
				// Code clash (409): pick a new one. Anything else shows the
				// offline state.
				if (response.code() == 409 && attempt < 3) {
					connectCode = generateConnectCode();
					connectCodeText.setText(connectCode);
					requestConnectCode(attempt + 1);
					return;
				}
				connectStateText.setText(R.string.settings_connect_offline);
			}
			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (isFinishing() || isDestroyed()) return;
				connectStateText.setText(R.string.settings_connect_offline);
			}
		});
	}

	private void pollConnectStatus() {
		new ChinesePodAPIController<>().getCP()
				.connectStatus(connectCode,
						settings.getOrCreateGuestDeviceId())
				.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				// Ignoring responses during a login stops a later poll from starting a second
				// login.
				if (isFinishing() || isDestroyed() || loginInProgress) return;
				JsonObject body = response.body();
				// Errors and empty bodies are dropped silently, and the next 3-second poll tries
				// again.
				if (!response.isSuccessful() || body == null) return;
				if (body.has("connected") && body.get("connected").getAsBoolean()
						&& body.has("token")) {
					// A missing or JSON-null refresh token becomes an empty string.
					String refresh = body.has("refreshToken")
							&& !body.get("refreshToken").isJsonNull()
							? body.get("refreshToken").getAsString() : "";
					loginWithToken(body.get("token").getAsString(), refresh);
				} else if (body.has("expired")
						&& body.get("expired").getAsBoolean()) {
					// Code expired: request a fresh one.
					connectCode = generateConnectCode();
					connectCodeText.setText(connectCode);
					requestConnectCode(0);
				}
			}
			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {}
		});
	}

	// Adopt the paired token like a login, then pull its settings down.
	private void loginWithToken(String token, String refresh) {
		loginInProgress = true;
		// The token is placed in ApiConfig.pendingToken before user info is requested; the error
		// path puts back settings.getActiveToken().
		ApiConfig.pendingToken = token;
		new ChinesePodAPIController<>().getCP()
				.getUserInfo2()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((GetUserInfoData data) -> {
					// The account type is 1 only when access is premium, otherwise 0.
					data.setAccount_type(
							"premium".equals(data.getAccess()) ? 1 : 0);
					settings.saveUserInfo(new UserInfo(data), token);
					settings.setRefreshToken(refresh);
					UserLevelManager.setLevelState(settings,
							data.getLevel(), data.getLevelSet());
					settings.markHadAccount();
					settings.setRememberMe(true);
					if (data.getEmail() != null) {
						settings.setLastLoginEmail(data.getEmail());
					}
					ApiConfig.accessToken = ApiConfig.signinUrl
							+ "?sessionid=" + token
							+ "&continue=" + ApiConfig.paymentsUrl;
					// The account data above is stored even if the activity has since closed; only
					// the screen updates below are skipped.
					InstallReporter.reportInstall(this, true);
					if (isFinishing() || isDestroyed()) return;
					loginInProgress = false;
					handler.removeCallbacks(pollConnectTask);
					connectSection.setVisibility(View.GONE);
					findViewById(R.id.btn_settings_logout)
							.setVisibility(View.VISIBLE);
					android.widget.Toast.makeText(this,
							R.string.settings_connected,
							android.widget.Toast.LENGTH_LONG).show();
					CloudSettingsSync.downloadSettings(this, settings,
							enabled -> {
						if (!isFinishing() && !isDestroyed() && enabled) {
							loadSettings();
						}
					});
				}, t -> {
					// On failure the pending token is restored and loginInProgress cleared, so the
					// next poll can try again.
					ApiConfig.pendingToken = settings.getActiveToken();
					loginInProgress = false;
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairing restarts on each resume because onPause stops the polling chain.
		startConnect();
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(pollConnectTask);
		// Upload a pending change right away when leaving.
		if (syncPending) {
			handler.removeCallbacks(finishSyncTask);
			syncPending = false;
			// No callback is passed, because the screen is being left and should not be updated.
			CloudSettingsSync.uploadSettings(this, settings, null);
		}
		super.onPause();
	}

}
