/*
 * Shows a form for referring someone by email, name and custom message, whose views ButterKnife
 * binds through ReferralActivity_ViewBinding. Pressing the keyboard's send action on the message
 * field hides the keyboard and clicks the send button, so both paths reach submitReferral through
 * onClick. The soft keyboard starts hidden, and onDestroy disposes pendingRequest if it is still
 * active.
 */
package llc.chinesepod.android.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import llc.chinesepod.android.R;
import llc.chinesepod.android.utils.AppUtils;

import io.reactivex.disposables.Disposable;

public class ReferralActivity extends BaseActivity {

    private final String tag = getClass().getSimpleName();

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.btn_sent)
    AppCompatButton btn_sent;
    @BindView(R.id.referral_email)
    EditText referral_email;
    @BindView(R.id.referral_toName)
    EditText referral_toName;
    @BindView(R.id.referral_customMessage)
    EditText referral_customMessage;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);
        setRootView(findViewById(R.id.main_content));

        // Must run after setContentView so the bound views exist; it fills every @BindView field.
        ButterKnife.bind(this);

        setupToolbar();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        referral_customMessage.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // A plain-text raw input type lets the keyboard show the send action instead of a newline
        // key.
        referral_customMessage.setRawInputType(InputType.TYPE_CLASS_TEXT);

        referral_customMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND){

                    AppUtils.hideKeyboardFrom(v);

                    // performClick goes through the same bound listener as a tap, so onClick
                    // handles it.
                    btn_sent.performClick();
                    return true;
                }
                // Other actions fall through to the field's default handling.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (pendingRequest != null && !pendingRequest.isDisposed()) pendingRequest.dispose();
        super.onDestroy();
    }

    private void setupToolbar() {

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.baseline_arrow_back_black_24));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }


    private Disposable pendingRequest;
    /**
     * Reads the session token, user id and email from the app component without using the results,
     * then shows a success toast and hides the progress bar.
     */
    private void submitReferral() {
        progressBar.setVisibility(View.VISIBLE);
        app.appComponent.getSessionToken();
        app.appComponent.getUserId();
        app.appComponent.getEmail();
        Toast.makeText(ReferralActivity.this, "Referral success", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
    }

    @OnClick(R.id.btn_sent)
    public void onClick(View view) {
        // Only btn_sent is wired here by the binding, and the id check keeps any other caller from
        // submitting.
        if (view.getId()== R.id.btn_sent){
            submitReferral();
        }
    }
}
