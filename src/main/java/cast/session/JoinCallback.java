/*
 * Hands a task finished by ManagerListener.sendMessage to CastManager.handleApplicationResult,
 * tagged "joinApplication", for the listener's manager.
 */
package cast.session;

public final class JoinCallback implements m6.d_2 {
  public final ManagerListener listener;

  public JoinCallback(ManagerListener listener) {
    this.listener = listener;
  }

  @Override
  public final void onComplete(m6.h_2 task) {
    CastManager.handleApplicationResult(listener.manager, "joinApplication", task);
  }
}
