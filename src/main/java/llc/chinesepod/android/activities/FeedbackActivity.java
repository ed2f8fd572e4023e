/*
 * Collects a name, an email address and a message, and submits them as a support request through
 * Zendesk. The send menu item runs onSendClicked, which checks every field, shows inline errors or
 * a snackbar, and only when all pass calls sendFeedback. sendFeedback builds the request on an io
 * thread and hands either the created request or the ErrorResponse to feedbackObserver on the main
 * thread. The observer hides the progress bar and shows a success dialog, which closes the screen,
 * or an error dialog whose Retry runs the whole check again. The subscription is kept in
 * feedbackDisposable so that onDestroy can stop late results from reaching the finished activity.
 */
package llc.chinesepod.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.SafeZendeskCallback;
import com.zendesk.service.ZendeskCallback;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import llc.chinesepod.android.R;
import llc.chinesepod.android.interactos.IabInteractor;
import llc.chinesepod.android.interactos.NetworkMonitorImpl;
import llc.chinesepod.android.utils.AnimUtils;
import llc.chinesepod.android.utils.ViewUtilsKt;
import llc.chinesepod.android.utils.ZendeskProvider;
import llc.chinesepod.android.utils.billing.IabHelper;
import llc.chinesepod.android.widgets.FrameLayoutBounded;
import llc.chinesepod.android.widgets.LinearLayoutBounded;

public class FeedbackActivity extends BaseActivity
    implements Toolbar.OnMenuItemClickListener, View.OnFocusChangeListener {

  @BindView(R.id.coordinator) CoordinatorLayout coordinator;
  @BindView(R.id.scrollView) NestedScrollView scrollView;
  @BindView(R.id.bodyFrame) FrameLayoutBounded bodyFrame;
  @BindView(R.id.feedbackBody) AppCompatEditText feedbackBody;
  @BindView(R.id.appBar) AppBarLayout appBar;
  @BindView(R.id.toolbar) Toolbar toolbar;
  @BindView(R.id.titlesContainer) LinearLayoutBounded titlesContainer;
  @BindView(R.id.nameInput) TextInputLayout nameInput;
  @BindView(R.id.name) AppCompatEditText name;
  @BindView(R.id.nameError) TextView nameError;
  @BindView(R.id.emailInput) TextInputLayout emailInput;
  @BindView(R.id.email) AppCompatEditText email;
  @BindView(R.id.emailError) TextView emailError;
  @BindView(R.id.progress) ProgressBar progress;

  /**
   * Built in onCreate; sendFeedback uses it for the extra ticket details and for the provider that
   * creates the request.
   */
  ZendeskProvider zendeskProvider;
  /**
   * Set in onSubscribe for each send, so it always holds the latest send only.
   */
  private Disposable feedbackDisposable;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback);
    // Must follow setContentView, because binding looks up views in the inflated layout and every
    // field below depends on it.
    ButterKnife.bind(this);
    zendeskProvider = new ZendeskProvider(this, app.appSettings, new NetworkMonitorImpl(this),
        new IabInteractor(this, new IabHelper(this,
            "YOUR_GOOGLE_PLAY_LICENSE_KEY"),
            app.appSettings));
    // Focusing either field hides its error message; see onFocusChange.
    name.setOnFocusChangeListener(this);
    email.setOnFocusChangeListener(this);
    initToolbar();
  }

  @Override protected void onDestroy() {
    if (feedbackDisposable != null) {
      feedbackDisposable.dispose();
    }
    super.onDestroy();
  }

  private void initToolbar() {
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(view -> onBackPressed());
    toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_more_vert_24dp));
    toolbar.setOnMenuItemClickListener(this);

    // Pre-fills the fields from stored settings so a signed-in user can usually send without
    // typing them.
    name.setText(app.appSettings.getUserUsername());
    email.setText(app.appSettings.getUserEmail());
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.feedback_menu, menu);
    return true;
  }

  @Override public boolean onMenuItemClick(MenuItem item) {
    int id = item.getItemId();

    // The click is handled only while the menu item reports itself enabled; returning false leaves
    // the click to other handlers.
    if (id == R.id.send && getSendEnabled()) {
      onSendClicked(name.getText().toString(), email.getText().toString(),
          feedbackBody.getText().toString());
      return true;
    }
    return false;
  }

  private boolean getSendEnabled() {
    return toolbar.getMenu().findItem(R.id.send).isEnabled();
  }

  @Override public void onFocusChange(View view, boolean b) {
    // b is true when the view gains focus; losing focus leaves any error shown.
    if (!b) return;
    switch (view.getId()) {
      case R.id.name:
        animateOutTextError(nameError);
        break;
      case R.id.email:
        animateOutTextError(emailError);
        break;
      default:
        break;
    }
  }

  private void animateInTextError(TextView view, String errorMsg) {
    view.setText(errorMsg);
    AnimUtils.animateIn(this, view, R.anim.down_and_in, null);
  }

  /**
   * Animates only a visible error, so hiding one that is already hidden does not replay the
   * animation.
   */
  private void animateOutTextError(TextView view) {
    if (view.getVisibility() == View.VISIBLE) {
      AnimUtils.animateOut(this, view, R.anim.up_and_out, null);
    }
  }

  private void showNameError(String errorMsg) {
    animateInTextError(nameError, errorMsg);
  }

  private void hideNameError() {
    animateOutTextError(nameError);
  }

  private void showEmailError(String errorMsg) {
    animateInTextError(emailError, errorMsg);
  }

  private void hideEmailError() {
    animateOutTextError(emailError);
  }

  private void showSnackBar(String errorMsg) {
    Snackbar.make(coordinator, errorMsg, Snackbar.LENGTH_SHORT).show();
  }

  private void showLoading(boolean show) {
    // Visibility is changed only when it differs. INVISIBLE rather than GONE keeps the bar's space
    // in the layout.
    if (show && progress.getVisibility() != View.VISIBLE) {
      progress.setVisibility(View.VISIBLE);
    } else if (!show && progress.getVisibility() != View.INVISIBLE) {
      progress.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Works on the toolbar's view for the item; an alpha of 0.2 dims it while it is disabled.
   */
  private void setSendIconEnabled(boolean enabled) {
    View sendView = toolbar.findViewById(R.id.send);
    sendView.setEnabled(enabled);
    sendView.setClickable(enabled);
    sendView.setAlpha(enabled ? 1.0f : 0.2f);
  }

  private void hideSoftKeyboard() {
    ViewUtilsKt.hideSoftKeyboard(this, this.getCurrentFocus());
  }

  /**
   * Ok only dismisses the dialog. Retry reads the current field text again and repeats validation
   * before sending.
   */
  private void showSendFeedbackErrorDialog(String title, String message) {
    new AlertDialog.Builder(this).setTitle(title)
        .setMessage(message)
        .setNegativeButton("Ok", (dialogInterface, i) -> {
        })
        .setPositiveButton("Retry", (dialogInterface, i) -> {
          onSendClicked(name.getText().toString(), email.getText().toString(),
              feedbackBody.getText().toString());
        })
        .show();
  }

  /**
   * Ok closes the activity, because the request has already been created.
   */
  private void showSendFeedbackSuccessDialog(String title, String message) {
    new AlertDialog.Builder(this).setTitle(title)
        .setMessage(message)
        .setPositiveButton("Ok", (dialogInterface, i) -> finish())
        .show();
  }

  /**
   * Returns an error message, or an empty string when the name is present. Only null and "" fail,
   * so a name of " " passes.
   */
  private String getNameError(String name) {
    if (name == null || name.equals("")) {
      return getResources().getString(R.string.name_empty_error);
    } else {
      return "";
    }
  }

  /**
   * Only empty input and a missing '@' are rejected. "abc" gets the invalid error; "a@" passes.
   */
  private String getEmailError(String email) {
    if (email == null || email.equals("")) {
      return getResources().getString(R.string.feedback_email_empty_error);
    } else {
      if (!email.contains("@")) {
        return getResources().getString(R.string.email_invalid_error);
      } else {
        return "";
      }
    }
  }

  private String getBodyError(String body) {
    if (body == null || body.equals("")) {
      return getResources().getString(R.string.feedback_body_empty_error);
    } else {
      return "";
    }
  }

  /**
   * Disables send first so taps cannot start a second send during validation, and clears old name
   * and email errors so only current ones show. All three checks run, so each failing field
   * reports at once. If any fails, send is enabled again; if all pass, it stays disabled until
   * feedbackObserver gets a result.
   */
  private void onSendClicked(String name, String email, String body) {
    hideSoftKeyboard();
    setSendIconEnabled(false);
    hideNameError();
    hideEmailError();

    boolean isValid = true;
    if (!getNameError(name).equals("")) {
      showNameError(getNameError(name));
      isValid = false;
    }
    if (!getEmailError(email).equals("")) {
      showEmailError(getEmailError(email));
      isValid = false;
    }
    if (!getBodyError(body).equals("")) {
      showSnackBar(getBodyError(body));
      isValid = false;
    }
    if (isValid) {
      sendFeedback(name, email, body);
    } else {
      setSendIconEnabled(true);
    }
  }

  private void sendFeedback(String name, String email, String body) {
    showLoading(true);
    Observable.create(emitter -> {
      // The description is the body, a newline, the extra ticket details from zendeskProvider, and
      // a final newline.
      String description = body + "\n";
      description += zendeskProvider.getTicketInformationExtra()
          + "\n";
      CreateRequest request = new CreateRequest();
      request.setSubject("Android App Ticket");
      request.setEmail(email);
      request.setDescription(description);
      // Success and failure are both sent as onNext items followed by onComplete, not as onError,
      // so the observer tells them apart by type. The isDisposed checks drop results that arrive
      // after the subscription is disposed.
      SafeZendeskCallback<CreateRequest> callback = SafeZendeskCallback.<CreateRequest>from(
          new ZendeskCallback<CreateRequest>() {
            @Override public void onSuccess(CreateRequest createRequest) {
              if (!emitter.isDisposed()) {
                emitter.onNext(createRequest);
                emitter.onComplete();
              }
            }

            @Override public void onError(ErrorResponse errorResponse) {
              if (!emitter.isDisposed()) {
                emitter.onNext(errorResponse);
                emitter.onComplete();
              }
            }
          });
      // Disposing the subscription cancels the Zendesk callback. An exception from cancel is
      // passed on as onError only if the emitter is still live.
      emitter.setCancellable(() -> {
        try {
          callback.cancel();
        } catch (Exception e) {
          if (!emitter.isDisposed()) {
            emitter.onError(e);
          }
        }
      });

      // Because of subscribeOn, this call starts on an io thread; the observer still receives
      // results on the main thread.
      zendeskProvider.getProvider().createRequest(request, callback);
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(feedbackObserver);
  }

  /**
   * Raw Observer, because the stream carries either a CreateRequest or an ErrorResponse.
   */
  Observer feedbackObserver = new Observer() {
    @Override public void onSubscribe(Disposable d) {
      // Stored so that onDestroy can dispose this send.
      feedbackDisposable = d;
    }

    @Override public void onNext(Object o) {
      setSendIconEnabled(true);
      showLoading(false);
      // Any other item type gets no dialog, but send is still enabled again and the progress bar
      // hidden.
      if (o instanceof CreateRequest) {
        showSendFeedbackSuccessDialog(getResources().getString(R.string.zendesk_success_dialog_title),
            getResources().getString(R.string.zendesk_success_dialog_message));
      } else if (o instanceof ErrorResponse) {
        // The error-message string serves as the dialog title, and the server's reason becomes the
        // body.
        showSendFeedbackErrorDialog(getResources().getString(R.string.zendesk_error_dialog_message),
            ((ErrorResponse) o).getReason());
      }
    }

    // Reached for exceptions in the stream, such as a failure when cancelling. The localized
    // message is shown, or a generic one when it is null.
    @Override public void onError(Throwable e) {
      setSendIconEnabled(true);
      showLoading(false);
      showSendFeedbackErrorDialog(getResources().getString(R.string.zendesk_error_dialog_message),
          e.getLocalizedMessage() != null ? e.getLocalizedMessage()
              : getResources().getString(R.string.error_message_generic));
    }

    // Nothing to do here, because onNext already did all the UI work for each result.
    @Override public void onComplete() {

    }
  };
}
