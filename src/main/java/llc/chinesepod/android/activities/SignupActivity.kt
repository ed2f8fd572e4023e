/*
 * A signup screen that collects email, password, confirmation, first name and last name, and sends
 * a create-user request when the signup button or the keyboard's Done action on the last-name
 * field is used. Each empty field is flagged with an inline error, but only the email must be
 * filled for the request to go out. The request goes through ChinesePodAPIController with request
 * code 101, and the result comes back through onApiSuccess, onApiFailure or onApiError, which pick
 * their handling by that code. The progress bar is shown on submit and hidden on each of these
 * outcomes.
 */
package llc.chinesepod.android.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.coordinatorlayout.widget.CoordinatorLayout

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import llc.chinesepod.android.R
import llc.chinesepod.android.api.ChinesePodAPIController
import llc.chinesepod.android.interactos.ConnectivityInteractor
import llc.chinesepod.android.utils.AnalyticsEvents
import llc.chinesepod.android.utils.InstallReferrerHelper
import llc.chinesepod.android.utils.printLog
import llc.chinesepod.android.utils.restartToStart

import okhttp3.ResponseBody

import org.json.JSONException

class SignupActivity : BaseActivity(), View.OnClickListener, TextView.OnEditorActionListener {

    private val logTag = SignupActivity::class.java.simpleName
    /**
     * Lazy, so the monitor is built on first use in onApiError, once the activity exists and can
     * serve as its Context.
     */
    private val networkMonitor by lazy { ConnectivityInteractor(this) }

    /**
     * The bound views stay unset until ButterKnife.bind runs in onCreate, so touching them earlier
     * throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.contentView)
    lateinit var contentView : CoordinatorLayout

    @BindView(R.id.progressBar)
    lateinit var progressBar : ProgressBar

    @BindView(R.id.btn_signup_back)
    lateinit var btn_signup_back : AppCompatImageButton

    @BindView(R.id.btn_signup)
    lateinit var btn_signup : AppCompatButton

    @BindView(R.id.til_singup_email)
    lateinit var til_singup_email : TextInputLayout

    @BindView(R.id.til_singup_ps)
    lateinit var til_singup_ps : TextInputLayout

    @BindView(R.id.til_singup_cps)
    lateinit var til_singup_cps : TextInputLayout

    @BindView(R.id.til_singup_fn)
    lateinit var til_singup_fn : TextInputLayout

    @BindView(R.id.til_singup_ln)
    lateinit var til_singup_ln : TextInputLayout

    @BindView(R.id.et_singup_email)
    lateinit var et_singup_email : AppCompatEditText

    @BindView(R.id.et_singup_ps)
    lateinit var et_singup_ps : AppCompatEditText

    @BindView(R.id.et_singup_cps)
    lateinit var et_singup_cps : AppCompatEditText

    @BindView(R.id.et_singup_fn)
    lateinit var et_singup_fn : AppCompatEditText

    @BindView(R.id.et_singup_ln)
    lateinit var et_singup_ln : AppCompatEditText

    private var lastEmail = ""

    /**
     * Stops at the first empty value and returns false; with no arguments it returns true.
     */
    private fun allNotEmpty(vararg Fields : String) : Boolean {

        var isAllNotEmpty = true
        for (item in Fields) {
            if (isEmpty(item)) {
                isAllNotEmpty = false
                break
            }
        }
        return isAllNotEmpty

    }

    /**
     * Only the exact empty string counts, so a field holding just spaces, such as " ", is treated
     * as filled.
     */
    private fun isEmpty(v1: String): Boolean {
        return v1 == ""
    }

    private fun validateEmail(emailStr : String) {
        if (isEmpty(emailStr)) {
            til_singup_email.isErrorEnabled = true
            til_singup_email.error = resources.getString(R.string.hint_email_empty)
        }else {
            // Turning the error off clears a message left from an earlier failed submit once the
            // field is filled.
            til_singup_email.isErrorEnabled = false
        }
    }

    private fun validatePassword(passStr : String) {
        if (isEmpty(passStr)) {
            til_singup_ps.isErrorEnabled = true
            til_singup_ps.error = resources.getString(R.string.hint_password_empty)
        }else {
            til_singup_ps.isErrorEnabled = false
        }
    }

    private fun validateConfirmPassword(conPassStr : String) {
        if (isEmpty(conPassStr)) {
            til_singup_cps.isErrorEnabled = true
            til_singup_cps.error = resources.getString(R.string.hint_Con_password_empty)
        }else {
            til_singup_cps.isErrorEnabled = false
        }
    }

    /**
     * Both names are checked on their own, so both can show errors at once.
     */
    private fun validateNames(fnStr: String,lnStr : String) {
        if (isEmpty(fnStr)) {
            til_singup_fn.isErrorEnabled = true
            til_singup_fn.error = resources.getString(R.string.hint_fn_empty)
        }else {
            til_singup_fn.isErrorEnabled = false
        }

        if (isEmpty(lnStr)) {
            til_singup_ln.isErrorEnabled = true
            til_singup_ln.error = resources.getString(R.string.hint_ln_empty)
        }else {
            til_singup_ln.isErrorEnabled = false
        }
    }

    private fun hideProgress() {
        progressBar.visibility = View.INVISIBLE
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun submitSignup() {

        // The progress bar appears before validation and is hidden again straight away if the
        // email check fails.
        showProgress()

        val emailStr = et_singup_email.text.toString()
        val passStr = et_singup_ps.text.toString()
        val conPassStr = et_singup_cps.text.toString()
        val fnStr = et_singup_fn.text.toString()
        val lnStr = et_singup_ln.text.toString()

        // Every field is validated so all errors show together, even though only the email gates
        // the request.
        validateEmail(emailStr)
        validatePassword(passStr)
        validateConfirmPassword(conPassStr)
        validateNames(fnStr,lnStr)

        // Only the email is required to create the account
        if (allNotEmpty(emailStr)) {

            val cpApiCtrl = ChinesePodAPIController<ResponseBody>()
            // Sends the email, two true flags and any saved install-referrer parameters; the reply
            // is matched back to this call by request code 101.
            val signUPCall = cpApiCtrl.cp.createUser(emailStr,true,true,InstallReferrerHelper.getSavedReferrerParams(this))
            cpApiCtrl.call(this, signUPCall,101)

        } else {
            // Example: blank email with the other fields filled shows the email error, hides
            // progress and sends nothing; a filled email with blank names shows name errors but
            // still sends.
            hideProgress()
        }

    }

    /**
     * Hides progress, starts the app over through restartToStart, then closes this screen.
     */
    private fun hideKeyboardAndFinish() {

        hideProgress()
        restartToStart(this)
        finish()
    }

    /**
     * Offline state is checked first, so a lost connection shows "No Internet" whatever the
     * request code; when online, every code shows the same generic error.
     */
    override fun onApiError(e: Throwable?, myReqCode: Int) {
        try {

            hideProgress()

            if (!networkMonitor.getNetworkState().isConnected()) {
                Snackbar.make(contentView, "No Internet", Snackbar.LENGTH_SHORT).show()
            } else {
                when (myReqCode) {
                    101 -> {
                        Snackbar.make(contentView, resources.getString(R.string.error), Snackbar.LENGTH_SHORT).show()
                    }
                    102 -> {
                        Snackbar.make(contentView, resources.getString(R.string.error), Snackbar.LENGTH_SHORT).show()
                    }
                    else -> {
                        Snackbar.make(contentView, resources.getString(R.string.error), Snackbar.LENGTH_SHORT).show()
                    }
                }
            }

        } catch (ex: Exception) {
            // If building the message itself throws, a generic error is still shown and the
            // exception is logged.
            ex.printStackTrace()
            Snackbar.make(contentView, resources.getString(R.string.error), Snackbar.LENGTH_SHORT).show()
            printLog(Exception(ex), Log.ERROR, "", "")
        }
    }

    /**
     * Results for codes other than 101 and 102 are ignored.
     */
    override fun <T : Any?> onApiSuccess(t: T?, apiResponse: T?, myReqCode: Int) {

        try {
            when (myReqCode) {
                101 -> {
                    hideProgress()
                    AnalyticsEvents.logSignUp(this, "email")

                    // ALERT MESSAGE WITH CONFIRMATION EMAIL MSG
                    Snackbar.make(contentView,"We have sent an email on your email address please verify your account", Snackbar.LENGTH_LONG).show()
                    // Closing is delayed by 3000 ms on the main thread so the long confirmation
                    // snackbar can be read before the screen goes.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        finish()
                    },3000)


                }
                // Code 102 logs the response and leaves through hideKeyboardAndFinish, which
                // restarts the app.
                102 -> {
                    Log.d("login", "getUserInfo response    :   $apiResponse")
                    hideKeyboardAndFinish()
                }
                else -> {
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            printLog(Exception(ex), Log.ERROR, "", "")
        }
    }

    /**
     * Progress is hidden first so the screen is usable again whatever the failure text says.
     */
    override fun onApiFailure(response: String?, myReqCode: Int) {
        try {
            hideProgress()
            when (myReqCode) {
                101 -> {
                    // Only a response containing "Conflict" shows the duplicate-account message;
                    // any other failure text for 101 only hides progress. A null response throws
                    // here and falls into the general catch below, which shows the generic error.
                    if (response!!.contains("Conflict")) {
                        Snackbar.make(
                            contentView,
                            "It looks like there's already an account with your email address.",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            }

        } catch (ex: JSONException) {
            // Both catch branches show the generic error, but only the general one also logs
            // through printLog.
            ex.printStackTrace()
            Snackbar.make(contentView, resources.getString(R.string.error), Snackbar.LENGTH_SHORT)
                .show()
        } catch (ex: Exception) {
            ex.printStackTrace()
            Snackbar.make(contentView, resources.getString(R.string.error), Snackbar.LENGTH_SHORT)
                .show()
            printLog(Exception(ex), Log.ERROR, "", "")
        }
    }

    /**
     * ButterKnife routes clicks on both buttons to onClick, so no listener is set by hand.
     */
    @OnClick(
        R.id.btn_signup,
        R.id.btn_signup_back
    )
    override fun onClick(v: View?) {

        // A null view matches no branch and the click does nothing.
        when (v?.id) {

            R.id.btn_signup -> {
                submitSignup()
            }

            R.id.btn_signup_back -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        setRootView(findViewById(R.id.contentView))
        // Must follow setContentView, since binding looks the views up in the inflated layout.
        ButterKnife.bind(this)

        // Set after binding because et_singup_ln is only assigned by ButterKnife.bind.
        et_singup_ln.setOnEditorActionListener(this)
    }

    /**
     * Pressing Done on the last-name field clicks the signup button, which reaches submitSignup
     * through onClick.
     */
    override fun onEditorAction(view: TextView, actionID: Int, event: KeyEvent?) : Boolean {
        when (view.id) {
            R.id.et_singup_ln -> {
                if (actionID == EditorInfo.IME_ACTION_DONE) {
                    btn_signup.performClick()
                }
            }
        }
        // Returning false leaves the keyboard action unconsumed, so the default handling for the
        // action still runs.
        return false
    }
}
