package cast.session;

/**
 * A listener to the managed session.
 */
public abstract class SessionListener {
  /**
   * All methods are empty defaults, so subclasses override only the events they need.
   */
  public void onStatusChanged(int status, int error) {}
  public void onSessionEvent(int event, f5.j_2 options) {}
  public void onErrorCode(int error) {}
}
