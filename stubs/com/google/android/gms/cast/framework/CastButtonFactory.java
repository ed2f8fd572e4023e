// Plain stand-in for com.google.android.gms.cast.framework.CastButtonFactory (Google Cast framework).
// A click on the route button connects to the one device, or ends the session when connected.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
  private CastButtonFactory() {}

  public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    final SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (sessionManager.getCurrentCastSession() == null) {
          sessionManager.startSession(null);
        } else {
          sessionManager.endCurrentSession(true);
        }
      }
    });
  }
}
