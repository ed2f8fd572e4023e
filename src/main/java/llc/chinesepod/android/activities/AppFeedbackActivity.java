/*
 * Collects a feedback message and a reply email, checks both, and posts them as a JSON object with
 * "text" and "email" properties. The email field starts with the signed-in user's email, or the
 * last login email when no one is signed in. While the request runs, the send button is disabled
 * and a progress view is shown. Both callbacks do nothing if the activity is finishing or
 * destroyed. A success shows a toast and closes the screen; any failure re-enables sending and
 * shows a toast.
 */
package llc.chinesepod.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppFeedbackActivity extends BaseActivity {
  private EditText messageField;
  private EditText emailField;
  private TextView sendButton;
  private View progressView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_app_feedback);
    findViewById(R.id.btn_feedback_back).setOnClickListener(this::onBackClick);
    messageField = findViewById(R.id.et_feedback_text);
    emailField = findViewById(R.id.et_feedback_email);
    sendButton = findViewById(R.id.btn_feedback_send);
    progressView = findViewById(R.id.pb_feedback);
    // The email is filled in only when a value is found, so an empty result leaves the field's own
    // hint showing.
    String email = app.appComponent.isLoggedIn() ? app.appComponent.getEmail() : app.appComponent.getLastLoginEmail();
    if (!TextUtils.isEmpty(email)) emailField.setText(email);
    sendButton.setOnClickListener(this::onSendClick);
  }

  private void onBackClick(View view) {
    finish();
  }

  private void onSendClick(View view) {
    submitFeedback();
  }

  private void submitFeedback() {
    String text = messageField.getText().toString().trim();
    String email = emailField.getText().toString().trim();
    // The message is checked first, so the email error shows only once a message is filled in.
    if (text.isEmpty()) {
      messageField.setError(getString(R.string.feedback_text_missing));
      messageField.requestFocus();
      return;
    }
    // An empty email also fails the pattern, so a missing and a malformed email get the same
    // error.
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      emailField.setError(getString(R.string.feedback_email_missing));
      emailField.requestFocus();
      return;
    }
    JsonObject body = new JsonObject();
    body.addProperty("text", text);
    body.addProperty("email", email);
    // Disabling the button stops a second submit while the first request is running.
    sendButton.setEnabled(false);
    progressView.setVisibility(View.VISIBLE);
    new ChinesePodAPIController<>()
        .getCP()
        .postAppFeedback(body)
        .enqueue(
            new Callback<JsonObject>() {
              @Override
              public void onFailure(Call<JsonObject> call, Throwable t) {
                // Skips UI work when the request completes after the user has left the screen.
                if (isFinishing() || isDestroyed()) return;
                progressView.setVisibility(View.GONE);
                sendButton.setEnabled(true);
                Toast.makeText(
                        AppFeedbackActivity.this, R.string.feedback_failed, Toast.LENGTH_LONG)
                    .show();
              }

              @Override
              public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                progressView.setVisibility(View.GONE);
                // Success needs a 2xx status and a body that has a "success" key; the key's value
                // is not checked.
                if (response.isSuccessful() && response.body() != null && response.body().has("success")) {
                  Toast.makeText(AppFeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_LONG)
                      .show();
                  finish();
                  return;
                }
                sendButton.setEnabled(true);
                Toast.makeText(
                        AppFeedbackActivity.this,
                        response.code() == 404 ? R.string.feedback_not_yet : R.string.feedback_failed,
                        Toast.LENGTH_LONG)
                    .show();
              }
            });
  }
}
