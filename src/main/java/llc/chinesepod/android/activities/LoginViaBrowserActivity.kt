/*
 * Links this device to an account by showing a short random code that the user enters on the
 * website, then signing in with the token the server returns. On resume the code is registered
 * through connectStart, and a main-thread Runnable polls connectStatus every 3 seconds while
 * codeAccepted is true and loggedIn is false. A connected reply sends the token to
 * saveTokensAndLoadUser, which loads the user info, saves it and restarts the app. An expired
 * reply or a failed user-info load starts again with a new code.
 */
package llc.chinesepod.android.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import llc.chinesepod.android.R
import llc.chinesepod.android.api.ChinesePodAPIController
import llc.chinesepod.android.models.chinesepod.main.GetUserInfoData
import llc.chinesepod.android.models.chinesepod.main.UserInfo
import llc.chinesepod.android.utils.ApiConfig
import llc.chinesepod.android.utils.InstallReporter
import llc.chinesepod.android.utils.UserLevelManager
import llc.chinesepod.android.utils.restartToStart
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.security.SecureRandom

class LoginViaBrowserActivity : BaseActivity() {

    /**
     * Null until the first startCodeFlow and kept across pause and resume, so the same code is
     * shown again; it is replaced on a 409, on expiry or when loading the user info fails.
     */
    private var code: String? = null
    private var subscription: Disposable? = null
    /**
     * Set as soon as a token arrives, so polling stops and late status replies are ignored;
     * cleared again if loading the user info fails.
     */
    private var loggedIn = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cleared by every requestCode, so the poll task skips status checks until the server accepts
     * the current code.
     */
    private var codeAccepted = false

    // Polls the connect status every 3 seconds once the server has accepted the code
    private val pollTask = object : Runnable {
        override fun run() {
            // Returns without rescheduling, which ends the loop once the activity is closing.
            if (isFinishing || isDestroyed) return
            if (codeAccepted && !loggedIn) checkConnectStatus()
            // Reschedules every time, so the loop keeps ticking even while the code is unaccepted
            // and only the status call is skipped.
            handler.postDelayed(this, 3000)
        }
    }

    @BindView(R.id.btn_via_back)
    lateinit var btnBack: AppCompatImageButton

    @BindView(R.id.contentView)
    lateinit var contentView: ConstraintLayout

    @BindView(R.id.progressBar)
    lateinit var progressBar: ProgressBar

    @BindView(R.id.tv_code)
    lateinit var tvCode: TextView

    @BindView(R.id.textView7)
    lateinit var tvLink1: TextView

    @BindView(R.id.textView10)
    lateinit var tvLink2: TextView

    companion object {
        /**
         * Builds a letter, a digit, '=', two letters and a digit, for example "K7=PQ3", with each
         * value drawn by SecureRandom.
         */
        fun makeCode(): String {
            val r = SecureRandom()
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ"
            fun l() = chars[r.nextInt(chars.length)]
            return "${l()}${r.nextInt(10)}=${l()}${l()}${r.nextInt(10)}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_via_browser)
        ButterKnife.bind(this)

        btnBack.setOnClickListener { finish() }
        tvLink1.setOnClickListener { openUrl(ApiConfig.websiteUrl + "connect") }
        tvLink2.setOnClickListener { openUrl(ApiConfig.websiteUrl + "login") }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the stored code is registered with the server
        // again after each pause.
        startCodeFlow()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(pollTask)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(pollTask)
        subscription?.dispose()
    }

    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // If no app can open the link, the URL is shown instead so the user can type it.
            Snackbar.make(contentView, url, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun showProgress() { progressBar.visibility = View.VISIBLE }
    private fun hideProgress() { progressBar.visibility = View.INVISIBLE }

    private fun showOfflineMessage() {
        hideProgress()
        Snackbar.make(contentView, R.string.settings_connect_offline, Snackbar.LENGTH_LONG).show()
    }

    private fun startCodeFlow() {
        if (loggedIn) return
        if (code == null) code = makeCode()
        tvCode.text = code
        showProgress()

        requestCode(attempt = 0)

        // Removing first stops repeated resumes from stacking several poll loops.
        handler.removeCallbacks(pollTask)
        handler.postDelayed(pollTask, 3000)
    }

    private fun requestCode(attempt: Int) {
        codeAccepted = false
        val body = JsonObject().apply {
            addProperty("code", code)
            addProperty("deviceId", app.appComponent.getOrCreateGuestDeviceId())
        }

        ChinesePodAPIController<Any>().cp.connectStart(body).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (isFinishing || isDestroyed) return
                when {
                    response.isSuccessful -> {
                        codeAccepted = true
                    }
                    // Code conflicts with an existing one: pick a new code and retry
                    response.code() == 409 && attempt < 3 -> {
                        code = makeCode()
                        tvCode.text = code
                        requestCode(attempt + 1)
                    }
                    else -> showOfflineMessage()
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (isFinishing || isDestroyed) return
                showOfflineMessage()
            }
        })
    }

    private fun checkConnectStatus() {
        val currentCode = code ?: return
        ChinesePodAPIController<Any>().cp.connectStatus(currentCode, app.appComponent.getOrCreateGuestDeviceId())
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // The loggedIn check drops replies from polls already in flight when an
                    // earlier one delivered a token.
                    if (isFinishing || isDestroyed || loggedIn) return
                    // Retrofit gives a null body for non-2xx replies, so failed statuses usually
                    // return here.
                    val body = response.body() ?: return
                    if (!response.isSuccessful) return

                    if (body.has("connected") && body.get("connected").asBoolean && body.has("token")) {
                        val token = body.get("token").asString
                        // A missing or JSON-null refreshToken becomes an empty string.
                        val refreshToken = if (body.has("refreshToken") && !body.get("refreshToken").isJsonNull)
                            body.get("refreshToken").asString else ""
                        saveTokensAndLoadUser(token, refreshToken)
                    } else if (body.has("expired") && body.get("expired").asBoolean) {
                        // requestCode clears codeAccepted, so polling waits until the new code is
                        // accepted.
                        code = makeCode()
                        tvCode.text = code
                        requestCode(attempt = 0)
                    }
                }
                // Network failures are ignored and the next tick tries again.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
            })
    }

    private fun saveTokensAndLoadUser(token: String, refreshToken: String) {
        // Set before the request so the poll task and any late status replies stop at once.
        loggedIn = true
        handler.removeCallbacks(pollTask)
        // The new token is put in pendingToken ahead of the user-info request, and the error
        // branch puts the active token back.
        ApiConfig.pendingToken = token

        subscription = ChinesePodAPIController<Any>().cp.userInfo2
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ getUserInfoData: GetUserInfoData ->
                val status = if ("premium" == getUserInfoData.access) 1 else 0
                // account_type is 1 when access is "premium" and 0 otherwise.
                getUserInfoData.account_type = status
                app.appComponent.apply {
                    saveUserInfo(UserInfo(getUserInfoData), token)
                    setRefreshToken(refreshToken)
                    UserLevelManager.setLevelState(this, getUserInfoData.level, getUserInfoData.levelSet)
                    markHadAccount()
                    setRememberMe(true)
                    getUserInfoData.email?.let { setLastLoginEmail(it) }
                }
                ApiConfig.accessToken = ApiConfig.signinUrl + "?sessionid=" + token +
                    "&continue=" + ApiConfig.paymentsUrl
                InstallReporter.reportInstall(this@LoginViaBrowserActivity, true)

                // Saving happens before this check, so a login that finishes while the activity is
                // closing is still stored.
                if (isFinishing || isDestroyed) return@subscribe
                hideProgress()
                Toast.makeText(this, R.string.settings_connected, Toast.LENGTH_LONG).show()
                restartToStart(this)
                finish()
            }, {
                // On failure, state is rolled back and startCodeFlow runs with a fresh code, which
                // also posts the poll task again.
                ApiConfig.pendingToken = app.appComponent.getActiveToken()
                loggedIn = false
                if (isFinishing || isDestroyed) return@subscribe
                code = makeCode()
                startCodeFlow()
            })
    }
}
