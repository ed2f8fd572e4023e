// Plain stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base).
// Here the cast stand-ins take the place of Google Play services, so they always report
// ConnectionResult.SUCCESS (ConnectionResult itself is the real class from play-services-basement).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  GoogleApiAvailability() {}

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
