/*
 * Single-row RecyclerView adapter for an email sign-up form. submitEmail validates the trimmed
 * input, blocks repeat submissions with the submitting flag and sends a createUser request; its
 * callbacks update email, errorMessage, submitting and confirmedEmail and then refresh row 0.
 * onBindViewHolder renders from that state alone: once confirmedEmail is set it shows a
 * confirmation message, otherwise the input, any error and a button that is dimmed and disabled
 * while a request is pending.
 */
package app.ui.lessons;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import llc.chinesepod.android.R;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.utils.AnalyticsEvents;
import llc.chinesepod.android.utils.InstallReferrerHelper;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignupAdapter extends RecyclerView.Adapter<SignupAdapter.SignupViewHolder> {

      /**
       * Non-null once the server accepted a sign-up; from then on the row shows the confirmation
       * view instead of the form.
       */
      private String confirmedEmail;

      /**
       * The last entered text, kept so that a rebind restores it into the input.
       */
      private String email;

      private String errorMessage;

      /**
       * True from a valid submission until its callback runs; guards against duplicate requests.
       */
      private boolean submitting;

      public SignupAdapter() {
            this.email = "";
      }

      private void onSubmitClicked(SignupViewHolder holder, View view) {
            this.submitEmail(holder);
      }

      private boolean onEditorAction(SignupViewHolder holder, TextView view, int actionId, KeyEvent event) {
            // Enter key pressed down
            boolean enterPressed = event != null && event.getKeyCode() == 66 && event.getAction() == 0;
            // Submits on IME action ids 2 or 6 or on a key-down Enter; any other action returns
            // false so the event is not consumed.
            if (actionId != 2 && actionId != 6 && !enterPressed) {
                  return false;
            }
            this.submitEmail(holder);
            return true;
      }

      private void submitEmail(final SignupViewHolder holder) {
            // Ignored while a request is in flight, so a second tap or Enter sends nothing.
            if (this.submitting) {
                  return;
            }

            this.email = holder.emailInput.getText().toString().trim();
            if (!this.email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(this.email).matches()) {
                  this.errorMessage = null;
                  this.submitting = true;
                  // Rebinding row 0 now clears the error and disables the button before the
                  // network call.
                  this.notifyItemChanged(0);

                  try {
                        // Hiding the keyboard is best effort, and any failure is ignored.
                        InputMethodManager inputMethodManager = (InputMethodManager)holder.itemView.getContext().getSystemService("input_method");
                        if (inputMethodManager != null) {
                              inputMethodManager.hideSoftInputFromWindow(holder.emailInput.getWindowToken(), 0);
                        }
                  } catch (Exception ignored) {
                  }

                  // Captured in a final local so the callbacks report the value that was actually
                  // sent, even if this.email is reassigned later.
                  final String submittedEmail = this.email;
                  final Context appContext = holder.itemView.getContext().getApplicationContext();
                  // Retrofit runs the request asynchronously, and both callbacks clear submitting
                  // and refresh row 0.
                  new ChinesePodAPIController<>().getCP()
                        .createUser(submittedEmail, true, true, InstallReferrerHelper.getSavedReferrerParams(appContext))
                        .enqueue(new Callback<ResponseBody>() {
                              @Override
                              public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    SignupAdapter.this.submitting = false;
                                    SignupAdapter.this.errorMessage = holder.itemView.getContext().getString(R.string.decks_signup_failed);
                                    SignupAdapter.this.notifyItemChanged(0);
                              }

                              @Override
                              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    SignupAdapter.this.submitting = false;
                                    // Success stores confirmedEmail and logs the sign-up; 409
                                    // gives the taken message, 400 the invalid message and any
                                    // other failure the generic one. Example: a 500 response shows
                                    // decks_signup_failed.
                                    if (response.isSuccessful()) {
                                          SignupAdapter.this.confirmedEmail = submittedEmail;
                                          AnalyticsEvents.logSignUp(appContext, "email");
                                    } else if (response.code() == 409) {
                                          SignupAdapter.this.errorMessage = holder.itemView.getContext().getString(R.string.decks_signup_taken);
                                    } else if (response.code() == 400) {
                                          SignupAdapter.this.errorMessage = holder.itemView.getContext().getString(R.string.decks_signup_invalid);
                                    } else {
                                          SignupAdapter.this.errorMessage = holder.itemView.getContext().getString(R.string.decks_signup_failed);
                                    }

                                    SignupAdapter.this.notifyItemChanged(0);
                              }
                        });
                  return;
            }

            // Empty or malformed input ends here and shows the invalid-email message without
            // sending any request.
            this.errorMessage = holder.itemView.getContext().getString(R.string.decks_signup_invalid);
            this.notifyItemChanged(0);
      }

      @Override
      public int getItemCount() {
            // There is always one row, so each notifyItemChanged(0) refreshes the whole form.
            return 1;
      }

      @Override
      public void onBindViewHolder(final SignupAdapter.SignupViewHolder holder, int position) {
            boolean isConfirmed = this.confirmedEmail != null;
            // The offer and next views always get opposite visibility, and confirmedEmail alone
            // decides which is which.
            holder.offerView.setVisibility(isConfirmed ? 8 : 0);
            holder.nextView.setVisibility(isConfirmed ? 0 : 8);
            if (isConfirmed) {
                  String message = holder.itemView.getContext().getString(R.string.decks_signup_sent, new Object[]{
                     this.confirmedEmail
                  });
                  SpannableString spannable = new SpannableString(message);
                  // Styles the email inside the formatted message; indexOf gives -1 if the string
                  // resource does not contain it, and then no span is applied.
                  int confirmedStart = message.indexOf(this.confirmedEmail);
                  if (confirmedStart >= 0) {
                        spannable.setSpan(new StyleSpan(3), confirmedStart, confirmedStart + this.confirmedEmail.length(), 33);
                  }

                  holder.sentView.setText(spannable);
            } else {
                  // The text is reset only when it differs, so a rebind does not replace identical
                  // text or move the user's cursor.
                  if (!TextUtils.equals(holder.emailInput.getText().toString(), this.email)) {
                        holder.emailInput.setText(this.email);
                  }

                  holder.errorView.setVisibility(this.errorMessage == null ? 8 : 0);
                  holder.errorView.setText(this.errorMessage == null ? "" : this.errorMessage);
                  holder.goButton.setEnabled(!this.submitting);
                  holder.goButton.setAlpha(this.submitting ? 0.5F : 1.0F);
                  // Listeners are attached again on each bind so that they capture the current
                  // holder.
                  holder.goButton.setOnClickListener(view -> this.onSubmitClicked(holder, view));
                  holder.emailInput.setOnEditorActionListener((view, actionId, event) -> this.onEditorAction(holder, view, actionId, event));
            }
      }

      @Override
      public SignupAdapter.SignupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SignupAdapter.SignupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_decks_signup, parent, false));
      }

      static class SignupViewHolder extends RecyclerView.ViewHolder {

            final View offerView;

            final View nextView;

            final EditText emailInput;

            final TextView goButton;

            final TextView errorView;

            final TextView sentView;

            SignupViewHolder(View itemView) {
                  super(itemView);
                  this.offerView = itemView.findViewById(R.id.decks_signup_offer);
                  this.nextView = itemView.findViewById(R.id.decks_signup_next);
                  this.emailInput = (EditText)itemView.findViewById(R.id.et_decks_signup_email);
                  this.goButton = (TextView)itemView.findViewById(R.id.btn_decks_signup_go);
                  this.errorView = (TextView)itemView.findViewById(R.id.tv_decks_signup_error);
                  this.sentView = (TextView)itemView.findViewById(R.id.tv_decks_signup_sent);
            }
      }
}
