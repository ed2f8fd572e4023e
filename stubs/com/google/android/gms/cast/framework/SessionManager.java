// Plain stand-in for com.google.android.gms.cast.framework.SessionManager (Google Cast framework).
// startSession connects to the one device of CastContext; endCurrentSession ends it. Listeners
// hear the same start/end sequence the real framework sends.
package com.google.android.gms.cast.framework;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * startSession ignores its Intent and connects at once, calling listeners in line; the
 * start-failure, resume and suspend callbacks are never sent and onSessionEnded always gets error
 * 0, whereas the real manager connects asynchronously through Google Play services and can report
 * those. Removal ignores the session class and drops the listener for any type.
 */
public class SessionManager {
  private final CastContext castContext;
  private final List<Entry<?>> listeners = new ArrayList<>();
  private CastSession currentSession;
  private int sessionCount;

  private static final class Entry<T extends Session> {
    final SessionManagerListener<T> listener;
    final Class<T> type;

    Entry(SessionManagerListener<T> listener, Class<T> type) {
      this.listener = listener;
      this.type = type;
    }
  }

  SessionManager(CastContext castContext) {
    this.castContext = castContext;
  }

  public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener,
      Class<T> sessionClass) {
    if (listener == null) {
      throw new NullPointerException("SessionManagerListener can't be null");
    }
    for (Entry<?> entry : listeners) {
      if (entry.listener == listener) {
        return;
      }
    }
    listeners.add(new Entry<>(listener, sessionClass));
  }

  public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener,
      Class<T> sessionClass) {
    for (int i = listeners.size() - 1; i >= 0; i--) {
      if (listeners.get(i).listener == listener) {
        listeners.remove(i);
      }
    }
  }

  public CastSession getCurrentCastSession() {
    return currentSession;
  }

  public Session getCurrentSession() {
    return currentSession;
  }

  /** Connects to the one device; does nothing while a session is already connected. */
  public void startSession(Intent intent) {
    if (currentSession != null) {
      return;
    }
    sessionCount++;
    CastSession session = new CastSession("session-" + sessionCount, CastContext.DEVICE_NAME);
    castContext.setCastState(CastState.CONNECTING);
    dispatch(session, Event.STARTING, 0);
    currentSession = session;
    session.setConnected(true);
    castContext.setCastState(CastState.CONNECTED);
    dispatch(session, Event.STARTED, 0);
  }

  public void endCurrentSession(boolean stopCasting) {
    CastSession session = currentSession;
    if (session == null) {
      return;
    }
    dispatch(session, Event.ENDING, 0);
    if (stopCasting) {
      session.getRemoteMediaClient().stop();
    }
    session.setConnected(false);
    currentSession = null;
    castContext.setCastState(CastState.NOT_CONNECTED);
    dispatch(session, Event.ENDED, 0);
  }

  private enum Event { STARTING, STARTED, ENDING, ENDED }

  @SuppressWarnings("unchecked")
  private void dispatch(CastSession session, Event event, int error) {
    for (Entry<?> entry : new ArrayList<>(listeners)) {
      if (!entry.type.isInstance(session)) {
        continue;
      }
      SessionManagerListener<Session> listener = (SessionManagerListener<Session>) entry.listener;
      switch (event) {
        case STARTING:
          listener.onSessionStarting(session);
          break;
        case STARTED:
          listener.onSessionStarted(session, session.getSessionId());
          break;
        case ENDING:
          listener.onSessionEnding(session);
          break;
        case ENDED:
          listener.onSessionEnded(session, error);
          break;
      }
    }
  }
}
