/*
 * Runs the start screen: it lays out four activity tiles, wires every button to its target screen,
 * and builds the dictionary search hint and the level band. onCreate does one-time setup,
 * including the tile layout, which is skipped when isLayoutReady() is false. onResume runs on
 * every return. It toggles the logged-in and guest controls, syncs the band with the stored level
 * and asks for dictionary focus. It also starts the guest-token, settings-sync and update checks.
 * The tokenRequestInFlight flag is shared between onResume and the token callback so that at most
 * one guest-token request runs at a time. Text fitting and dictionary focus are posted to the view
 * queue because both need measured view sizes.
 */
package llc.chinesepod.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.dialogs.DictionarySearcherDialog;
import llc.chinesepod.android.models.chinesepod.TokenResponse;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.CacheWarmer;
import llc.chinesepod.android.utils.NavigationKt;
import llc.chinesepod.android.utils.GuestOverlay;
import llc.chinesepod.android.utils.PromptScheduler;
import llc.chinesepod.android.utils.SignupViews;
import llc.chinesepod.android.utils.StartIntroAnimator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Start screen: the four activity tiles, the dictionary search field, the level
 * band and the links to settings, feedback and legal pages.
 */
public class StartActivity extends BaseActivity {

    /**
     * Dictionary search field, used for hint setup, deferred focus and as the on-screen anchor of
     * the dictionary dialog.
     */
    private EditText dictionaryInput;
    /**
     * Tiles in the order study, repeat, write, listen, matching the id order used in layoutTiles.
     */
    private View[] tiles;
    /**
     * True while a guest-token request is pending. It is cleared on both response and failure, so
     * a failed request can be retried on the next onResume.
     */
    private boolean tokenRequestInFlight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        View study = findViewById(R.id.tile_study);
        View repeat = findViewById(R.id.tile_repeat);
        View write = findViewById(R.id.tile_write);
        View listen = findViewById(R.id.tile_listen);
        tiles = new View[]{study, repeat, write, listen};
        // Clip each tile's content to its outline.
        for (View t : tiles) t.setClipToOutline(true);
        // Sizes the tiles right after they are collected, so the first frame already uses the
        // computed row or grid.
        layoutTiles();

        study.setOnClickListener(this::openStudy);
        repeat.setOnClickListener(this::openRecap);
        listen.setOnClickListener(this::openListen);
        write.setOnClickListener(this::openWrite);

        findViewById(R.id.tv_start_login).setOnClickListener(v -> openLogin(v));
        findViewById(R.id.btn_start_settings).setOnClickListener(this::openSettings);
        findViewById(R.id.btn_start_settings_guest).setOnClickListener(this::openGuestSettings);
        findViewById(R.id.btn_start_feedback).setOnClickListener(this::openFeedback);
        findViewById(R.id.btn_start_privacy).setOnClickListener(this::openPrivacyPolicy);
        findViewById(R.id.btn_start_terms).setOnClickListener(this::openTerms);

        dictionaryInput = findViewById(R.id.et_start_dictionary);
        dictionaryInput.setOnEditorActionListener(this::onDictionarySearchAction);
        dictionaryInput.setHint(buildDictionaryHint());

        String[] levelLabels = getResources().getStringArray(R.array.start_level_texts);
        String[] levelNames = getResources().getStringArray(R.array.start_level_names);
        android.widget.TextView levelText = findViewById(R.id.tv_start_level_text);
        llc.chinesepod.android.widgets.LevelBandView band =
                findViewById(R.id.level_band);
        // The names array is indexed by the same level index as the labels array. Any level set on
        // the band must therefore be below the length of both arrays.
        band.setLevelNames(levelNames);
        // Live description of the level currently shown on the band.
        band.setOnLevelShownListener(l -> setLevelText(levelText, levelNames, levelLabels, l));
        band.setOnLevelChosenListener(this::onLevelChosen);
        // A negative stored level falls back to level 0.
        int startLevel = Math.max(0, app.appComponent.getLevelIndex());
        band.setLevel(startLevel);
        // The start level's text is set directly here, so the line is filled before the band
        // reports any level.
        levelText.setText(levelNames[startLevel] + ": " + levelLabels[startLevel]);

        SignupViews.bindSignupButtons(findViewById(R.id.signup_frame));

        // Only animate on a first creation, not on recreation, and only if no run is in progress.
        if (savedInstanceState == null && StartIntroAnimator.isIdle()) {
            StartIntroAnimator.startIntro(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login link and the guest settings button show only when logged out; the full
        // settings button shows only when logged in.
        boolean isLoggedIn = app.appComponent.isLoggedIn();
        findViewById(R.id.tv_start_login).setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_start_settings).setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_start_settings_guest)
                .setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        // The signup form is shown only while not logged in.
        findViewById(R.id.signup_frame)
                .setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        // Reflect a level change made elsewhere.
        int currentLevel = app.appComponent.getLevelIndex();
        llc.chinesepod.android.widgets.LevelBandView currentBand =
                findViewById(R.id.level_band);
        // A negative stored level leaves the band as it is. An equal level is skipped to avoid
        // resetting the band needlessly.
        if (currentLevel >= 0 && currentLevel != currentBand.getLevel()) {
            currentBand.setLevel(currentLevel);
        }
        llc.chinesepod.android.utils.LevelPickerDialog.show(this,
                app.appComponent, currentLevel2 -> currentBand.setLevel(currentLevel2));
        requestDictionaryFocus();
        // Runs on each resume, so a token that failed earlier is requested again, guarded by
        // tokenRequestInFlight.
        fetchGuestToken();
        llc.chinesepod.android.utils.CloudSettingsSync
                .uploadIfNeeded(this, app.appComponent);
        llc.chinesepod.android.utils.CloudSettingsSync
                .fetchSettingsOnce(this, app.appComponent);
        // Show the update notice now and again once the update check completes.
        showUpdateBanner();
        llc.chinesepod.android.utils.UpdateChecker.checkForUpdate(this,
                this::showUpdateBanner);
        // Guests are reported from the token callback instead, with false as the second argument.
        if (isLoggedIn) {
            llc.chinesepod.android.utils.InstallReporter.reportInstall(this, true);
        }
    }

    /**
     * Update banner: with an update available the legal line is replaced by an
     * "update here" link that opens the update URL; otherwise the legal line shows.
     */
    private void showUpdateBanner() {
        // The method also runs as the update-check callback, which may arrive after the activity
        // has started finishing; in that case nothing is touched.
        if (isFinishing() || isDestroyed()) return;
        llc.chinesepod.android.utils.UpdateChecker.UpdateInfo info =
                llc.chinesepod.android.utils.UpdateChecker.getAvailableUpdate(this);
        android.widget.TextView update = findViewById(R.id.line_start_update);
        // The update line and the legal line are shown one at a time: exactly one of them is
        // visible after this call.
        update.setVisibility(info != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.line_start_legal)
                .setVisibility(info != null ? View.GONE : View.VISIBLE);
        if (info == null) return;

        String body = getString(R.string.start_update_line);
        String link = getString(R.string.start_update_here);
        SpannableString line = new SpannableString(body + " " + link);
        // For example, with a 10-character body and an 11-character link, the spans cover 11 to
        // 22, which ends exactly at the line's length of 22.
        int start = body.length() + 1; // the link begins after body + space
        android.text.style.StyleSpan bold = new android.text.style.StyleSpan(android.graphics.Typeface.BOLD);
        android.text.style.UnderlineSpan ul = new android.text.style.UnderlineSpan();
        line.setSpan(bold, start, start + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setSpan(ul, start, start + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        update.setText(line);
        // Scale the text only once the view is laid out (getWidth() is 0
        // until then), between 12sp and 30sp.
        fitTextLater(update);
        // The info captured here is the one read during this call; a later call replaces the
        // listener with fresh info.
        update.setOnClickListener(v -> openUpdateLink(info, v));
    }

    /**
     * Opens the update URL with ACTION_VIEW. If starting the activity throws, for example when no
     * app can handle the URL, a long toast shows the URL instead.
     */
    private void openUpdateLink(llc.chinesepod.android.utils.UpdateChecker.UpdateInfo info, View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
        } catch (Exception e) {
            android.widget.Toast.makeText(this,
                    "Open " + info.url + " in a browser to update",
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** Lays out the four tiles as one row on wide landscape screens, else as a 2×2 grid. */
    private void layoutTiles() {
        // Returns early when the layout is not ready, leaving the tiles as the XML defines them.
        if (!isLayoutReady()) return;

        Configuration config = getResources().getConfiguration();
        int smallestDp = config.screenWidthDp;
        int heightDp = config.screenHeightDp;
        // One row only on screens at least 900dp wide and wider than tall.
        boolean useRow = smallestDp >= 900 && smallestDp > heightDp;
        // Tile side in dp: a row is bounded by width and height (max 280dp),
        // the grid by width (max 300dp).
        int sideDp;
        if (useRow) {
            // The row's available width is the screen width minus 32dp of outer margin and three
            // 16dp gaps. For 1280×800: avail = 1200, fitW = 300, fillH = max(160, 336) = 336, so
            // the side is min(280, 300, 336) = 280dp.
            int avail = smallestDp - 32 - 3 * 16;
            int fitW = avail / 4; // width-bound
            int fillH = Math.max(160, Math.round(heightDp * 0.42f));
            sideDp = Math.min(280, Math.min(fitW, fillH));
        } else {
            // The grid subtracts 32dp of margin and one 16dp gap, then halves. For a width of
            // 360dp this gives (360 − 48) / 2 = 156dp, below the 300dp cap.
            sideDp = Math.min(300, (smallestDp - 32 - 16) / 2);
        }

        float d = getResources().getDisplayMetrics().density;
        // Converts dp to pixels; at density 2.0 a 156dp side becomes 312px.
        int side = Math.round(sideDp * d);
        int gap = Math.round(16 * d);   // between tiles and rows
        int logoGap = Math.round(20 * d); // between the logo and the tiles

        ConstraintLayout root = findViewById(R.id.start_root);

        ConstraintSet set = new ConstraintSet();
        set.clone(root);

        int[] ids = { R.id.tile_study, R.id.tile_repeat, R.id.tile_write, R.id.tile_listen };
        int[] allOffsets = { ConstraintSet.TOP, ConstraintSet.BOTTOM,
                ConstraintSet.LEFT, ConstraintSet.RIGHT,
                ConstraintSet.START, ConstraintSet.END };

        for (int i = 0; i < 4; i++) {
            int id = ids[i];
            // Clears every connection the XML gave the tile, so the chains and connects below are
            // the only constraints left.
            for (int o : allOffsets) set.clear(id, o);
            // Removes any aspect ratio, so the explicit square size from constrainWidth and
            // constrainHeight alone decides the tile size.
            set.setDimensionRatio(id, null);
            set.constrainWidth(id, side);
            set.constrainHeight(id, side);
        }

        if (useRow) {
            // Wide landscape: all four tiles in one horizontal row below the logo.
            set.createHorizontalChain(
                    ConstraintSet.PARENT_ID, ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, ids, null, ConstraintSet.CHAIN_PACKED);
            for (int i = 0; i < 4; i++) {
                set.connect(ids[i], ConstraintSet.TOP, R.id.img_start_logo, ConstraintSet.BOTTOM, logoGap);
                // The left margin goes on every tile after the first, giving three 16dp gaps
                // between the four tiles.
                if (i > 0) set.setMargin(ids[i], ConstraintSet.LEFT, gap);
            }
        } else {
            // 2×2 grid — Study & Repeat on top, Write & Listen below, each row centered.
            set.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT,
                    new int[] { R.id.tile_study, R.id.tile_repeat }, null, ConstraintSet.CHAIN_PACKED);
            set.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT,
                    new int[] { R.id.tile_write, R.id.tile_listen }, null, ConstraintSet.CHAIN_PACKED);
            set.setMargin(R.id.tile_repeat, ConstraintSet.LEFT, gap);
            set.setMargin(R.id.tile_listen, ConstraintSet.LEFT, gap);
            set.connect(R.id.tile_study, ConstraintSet.TOP, R.id.img_start_logo, ConstraintSet.BOTTOM, logoGap);
            set.connect(R.id.tile_repeat, ConstraintSet.TOP, R.id.img_start_logo, ConstraintSet.BOTTOM, logoGap);
            // Both bottom tiles hang from the study tile's bottom. Since all tiles share one side
            // length, the two rows line up.
            set.connect(R.id.tile_write, ConstraintSet.TOP, R.id.tile_study, ConstraintSet.BOTTOM, gap);
            set.connect(R.id.tile_listen, ConstraintSet.TOP, R.id.tile_study, ConstraintSet.BOTTOM, gap);
        }
        set.applyTo(root);
    }

    /** Builds the 20dp dictionary hint with each "▸" replaced by the triangle drawable. */
    private CharSequence buildDictionaryHint() {
        // The "▸" argument is placed into the formatted string, and each of its occurrences is
        // swapped for an image below.
        String hintText = getString(R.string.start_dictionary_hint, "▸");
        SpannableString hint = new SpannableString(hintText);
        hint.setSpan(new AbsoluteSizeSpan(20, true), 0, hint.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String text = hint.toString();
        float d = getResources().getDisplayMetrics().density;
        // Walks every occurrence of "▸", searching from one past the previous hit, and gives each
        // its own drawable and ImageSpan. The loop stops early if the drawable cannot be loaded.
        for (int i = text.indexOf("▸"); i >= 0; i = text.indexOf("▸", i + 1)) {
            Drawable src = ContextCompat.getDrawable(this, R.drawable.ic_tri_narrow);
            if (src == null) break;
            // 8dp × 17dp triangle.
            src.setBounds(0, 0, Math.round(8f * d), Math.round(17f * d));
            hint.setSpan(new ImageSpan(src, ImageSpan.ALIGN_BASELINE),
                    i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return hint;
    }

    /**
     * If a token already exists, for a signed-in user or a guest, it is published to pendingToken
     * and the cache warm-up runs with no network call.
     */
    private void fetchGuestToken() {
        if (app.appComponent.isSignedInOrGuest()) {
            ApiConfig.pendingToken = app.appComponent.getActiveToken();
            CacheWarmer.warmUpIfDue(this);
            return;
        }
        if (tokenRequestInFlight) return;

        tokenRequestInFlight = true;
        new ChinesePodAPIController<>().getCP().guestToken(app.appComponent.getOrCreateGuestDeviceId()).enqueue(new Callback<TokenResponse>() {
            @Override public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                tokenRequestInFlight = false;
                TokenResponse body = response.body();
                // A non-success response, a missing body or an empty token leaves everything
                // unchanged apart from the cleared in-flight flag.
                if (!response.isSuccessful() || body == null || TextUtils.isEmpty(body.getToken())) return;
                app.appComponent.setGuestToken(body.getToken());
                // A new guest starts at level 0, and the change is saved before the token is
                // published.
                app.appComponent.setLevel(0, false);
                app.appComponent.saveChanges();
                ApiConfig.pendingToken = body.getToken();
                llc.chinesepod.android.utils.InstallReporter.reportInstall(StartActivity.this, false);
                CacheWarmer.warmUpIfDue(StartActivity.this);
            }

            @Override public void onFailure(Call<TokenResponse> call, Throwable t) {
                tokenRequestInFlight = false;
            }
        });
    }

    /** Post a one-line fit to run after the first layout pass. */
    private void fitTextLater(android.widget.TextView tv) {
        // Posting defers the fit until the view has a width; fitTextSize returns without changes
        // while the width is still zero.
        tv.post(() -> fitTextSize(tv));
    }

    private void requestDictionaryFocus() {
        // Posted so the visibility check runs after layout has given the field its position and
        // height.
        dictionaryInput.post(this::focusDictionaryIfVisible);
    }

    private void fitTextSize(android.widget.TextView tv) {
        int availW = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();
        CharSequence full = tv.getText();
        // Zero or negative width, or empty text, leaves the text size unchanged.
        if (availW <= 0 || full == null || full.length() == 0) return;
        // Measure the bold text at 16sp, then scale so the line fits the
        // available width, clamped to 12–30sp.
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        android.text.TextPaint p = new android.text.TextPaint(tv.getPaint());
        p.setTextSize(16 * scaled);
        p.setFakeBoldText(true);
        float w1 = p.measureText(full, 0, full.length());
        if (w1 <= 0) return;
        // Scales linearly from the 16sp measurement. For example, 600px available with 400px
        // measured gives 24sp, while 1000px measured gives 9.6sp, which is clamped to 12sp.
        float sp = Math.max(12f, Math.min(30f, availW * 16f / w1));
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
    }

    private void focusDictionaryIfVisible() {
        if (isFinishing() || isDestroyed()) return;
        Rect visibleRect = new Rect();
        // Focus is requested only if the field's visible height covers its whole height, so a
        // partly scrolled-off or hidden field is not focused.
        if (dictionaryInput.getGlobalVisibleRect(visibleRect)
                && visibleRect.height() >= dictionaryInput.getHeight()) {
            dictionaryInput.requestFocus();
        }
    }

    private boolean onDictionarySearchAction(TextView v, int actionId, KeyEvent event) {
        // Only the key-down event of Enter counts, so the matching key-up does not start a second
        // search unless its action id matches.
        boolean enterPressed = event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || enterPressed) {
            // The query is trimmed first; showDictionary ignores a query that is empty after
            // trimming.
            showDictionary(dictionaryInput.getText().toString().trim());
            return true;
        }
        // Returning false leaves unhandled actions to the default editor behavior.
        return false;
    }

    private void openLogin(View v) {
        NavigationKt.showLogin(this);
    }

    private void openStudy(View v) {
        // Opens the study screen with 0 as the second argument.
        llc.chinesepod.android.utils.NavigationKt.showStudy(this, 0);
    }

    private void openGuestSettings(View v) {
        NavigationKt.showSettings(this);
    }

    /** Shows "name: description" for the given level. */
    private static void setLevelText(android.widget.TextView tv, String[] names,
                                     String[] texts, int l) {
        // Shown as "name: description"; l must be a valid index into both arrays.
        tv.setText(names[l] + ": " + texts[l]);
    }

    /** Level selection: store a newly chosen level and refresh the caches. */
    private void onLevelChosen(int level, boolean userInitiated) {
        // Only act on a level the user chose that differs from the stored one.
        if (!userInitiated || level == app.appComponent.getLevelIndex()) return;
        llc.chinesepod.android.utils.UserLevelManager.selectLevel(
                this, app.appComponent, level);
        // The warm-up is forced, unlike the due-only warm-up in fetchGuestToken, because the
        // chosen level has just changed.
        CacheWarmer.forceWarmUp(this);
    }

    private void openSettings(View v) {
        NavigationKt.showSettings(this);
    }

    private void openRecap(View v) {
        startActivity(new Intent(this, RecapActivity.class));
    }

    private void openFeedback(View v) {
        startActivity(new Intent(this, AppFeedbackActivity.class));
    }

    private void openPrivacyPolicy(View v) {
        // The path is appended to websiteUrl directly, with no separator added.
        openWebPage(ApiConfig.websiteUrl + "privacy");
    }

    private void openTerms(View v) {
        openWebPage(ApiConfig.websiteUrl + "terms");
    }

    private void openWebPage(String url) {
        // The URL is passed in the intent under the extra key "extra_url".
        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra("extra_url", url));
    }

    private void showDictionary(String keyword) {
        if (keyword.isEmpty()) return;

        // Computes the field's on-screen center as the dialog anchor. A field at (40, 300) that is
        // 400×60 px gives an anchor of (240, 330).
        int[] anchor = {0, 0};
        dictionaryInput.getLocationOnScreen(anchor);
        anchor[0] += dictionaryInput.getWidth() / 2;
        anchor[1] += dictionaryInput.getHeight() / 2;
        Bundle bundle = new Bundle();
        bundle.putIntArray("location", anchor);
        bundle.putString("keyword", keyword);
        DictionarySearcherDialog dialog = new DictionarySearcherDialog();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "dictionary");
        // Shows the dictionary-area prompt through PromptScheduler after the dialog is shown.
        PromptScheduler.maybeShowPrompt(this, GuestOverlay.OverlayArea.DICTIONARY);
    }

    /**
     * Opens the listen screen; the next line does the same for the write screen.
     */
    private void openListen(View v) { startActivity(new Intent(this, ListenActivity.class)); }
    private void openWrite(View v)  { startActivity(new Intent(this, WriteActivity.class)); }

}
