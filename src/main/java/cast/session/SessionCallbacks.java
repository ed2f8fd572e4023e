/*
 * Generic contract for session lifecycle events, each getting the session of type T plus an error,
 * reason, flag or text where relevant.
 */
package cast.session;

import com.google.android.gms.cast.framework.Session;

public interface SessionCallbacks<T extends Session> {
  void onStarted(T session, boolean isNew);
  void onStartFailed(T session, int error);
  void onResumed(T session, int error);
  void onMessage(T session, String message);
  void onStatus(T session, String status);
  void onEnded(T session);
  void onSuspended(T session);
  void onResumeFailed(T session, int reason);
  void onEndFailed(T session, int error);
}
