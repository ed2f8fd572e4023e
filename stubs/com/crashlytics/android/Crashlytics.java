// Plain stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics): records nothing
// and sends nothing.
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {
  private static final Crashlytics INSTANCE = new Crashlytics();

  private Crashlytics() {}

  public static Crashlytics getInstance() {
    return INSTANCE;
  }

  /** No context: Fabric is never initialized in this stand-in. */
  public Context getContext() {
    return null;
  }

  public static void log(int priority, String tag, String msg) {}

  public static void logException(Throwable throwable) {}
}
