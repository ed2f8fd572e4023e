package cast.session;

import android.content.Context;
import android.os.IBinder;
import com.google.android.gms.common.internal.Preconditions;

/**
 * A provider for a cast session.
 */
public abstract class SessionProvider {

  private final Context context;
  private final String category;
  /**
   * Created once per provider. getBinder returns this same instance on every call.
   */
  private final SessionBinder binder = new SessionBinder(this, null);

  /** Initializes a new instance of {@link SessionProvider} subclass. */
  protected SessionProvider(Context context, String category) {
    // Only the application context is kept, so the provider never holds an Activity. A null
    // context throws here.
    this.context = Preconditions.checkNotNull(context).getApplicationContext();
    // A null or empty category throws at construction.
    this.category = Preconditions.checkNotEmpty(category);
  }

  /**
   * Creates a new {@link Session} for the given session ID.
   */
  public abstract Session createSession(String sessionId);

  /** Gets the category to which this provider belongs. */
  public final String getCategory() {
    return category;
  }

  /** Gets the context of this instance. */
  public final Context getContext() {
    return context;
  }

  /** Returns whether sessions from this provider are enabled. */
  public abstract boolean isEnabled();

  public final IBinder getBinder() {
    return binder;
  }
}
