// Plain stand-in for com.tapadoo.alerter.Alerter (Alerter library): show() puts a plain coloured
// banner (title and text) at the top of the activity's content view and removes it after the
// duration (3 s unless set); with swipe-to-dismiss enabled a tap removes it at once.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Alerter {
  private final Activity activity;
  private CharSequence title;
  private CharSequence text;
  private int backgroundColorRes;
  private long durationMs = 3000L;
  private boolean dismissOnTap;

  private Alerter(Activity activity) {
    this.activity = activity;
  }

  public static Alerter create(Activity activity) {
    if (activity == null) {
      throw new IllegalArgumentException("Activity must not be null");
    }
    return new Alerter(activity);
  }

  public Alerter setTitle(CharSequence title) {
    this.title = title;
    return this;
  }

  public Alerter setText(CharSequence text) {
    this.text = text;
    return this;
  }

  public Alerter setBackgroundColorRes(int colorRes) {
    this.backgroundColorRes = colorRes;
    return this;
  }

  public Alerter setDuration(long milliseconds) {
    this.durationMs = milliseconds;
    return this;
  }

  /**
   * Turns on removal by tap; in the library this setting lets the user dismiss the alert by
   * swiping it away.
   */
  public Alerter enableSwipeToDismiss() {
    this.dismissOnTap = true;
    return this;
  }

  /** Returns the banner view, or null when the activity is finishing. */
  public View show() {
    if (activity.isFinishing()) {
      return null;
    }
    final ViewGroup content = activity.findViewById(android.R.id.content);
    final LinearLayout banner = new LinearLayout(activity);
    banner.setOrientation(LinearLayout.VERTICAL);
    int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
    banner.setPadding(pad, pad, pad, pad);
    banner.setBackgroundColor(backgroundColorRes != 0
        ? activity.getResources().getColor(backgroundColorRes) : Color.DKGRAY);
    if (title != null) {
      TextView titleView = new TextView(activity);
      titleView.setText(title);
      titleView.setTextColor(Color.WHITE);
      titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
      banner.addView(titleView);
    }
    if (text != null) {
      TextView textView = new TextView(activity);
      textView.setText(text);
      textView.setTextColor(Color.WHITE);
      banner.addView(textView);
    }
    final Runnable dismiss = new Runnable() {
      @Override
      public void run() {
        content.removeView(banner);
      }
    };
    if (dismissOnTap) {
      banner.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          banner.removeCallbacks(dismiss);
          dismiss.run();
        }
      });
    }
    // The banner appears and later disappears in a single step, without the slide-in and slide-out
    // animation the library plays.
    content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    banner.postDelayed(dismiss, durationMs);
    return banner;
  }
}
