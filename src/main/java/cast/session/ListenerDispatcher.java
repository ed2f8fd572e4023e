/*
 * Fans each session callback received by this one registration out to every listener the
 * CastManager holds. Only callback b also changes manager state, by updating the status and
 * calling handleStatus before forwarding.
 */
package cast.session;

import f5.b_2;
import f5.c_2;
import java.util.HashSet;

// Forwards each callback to a copy of the manager's registered listeners.
final class ListenerDispatcher extends c_2.d_2 {
  final CastManager manager;

  ListenerDispatcher(CastManager manager, ListenerHandle handle) {
    this.manager = manager;
  }

  @Override
  public final void a(int code) {
    // Iterating a fresh HashSet lets a listener add or remove listeners during its callback
    // without disturbing this loop. Equal entries are called once, and the call order is not
    // preserved.
    for (c_2.d_2 listener : new HashSet<>(CastManager.getListeners(manager))) {
      listener.a(code);
    }
  }

  @Override
  public final void b(int code) {
    // Status is recorded and handled before any listener runs, so listeners see the manager
    // already updated for this code.
    CastManager.updateStatus(manager, code);
    manager.handleStatus(code);
    for (c_2.d_2 listener : new HashSet<>(CastManager.getListeners(manager))) {
      listener.b(code);
    }
  }

  @Override
  public final void c(b_2 message) {
    for (c_2.d_2 listener : new HashSet<>(CastManager.getListeners(manager))) {
      listener.c(message);
    }
  }

  @Override
  public final void d() {
    for (c_2.d_2 listener : new HashSet<>(CastManager.getListeners(manager))) {
      listener.d();
    }
  }

  @Override
  public final void f(int code) {
    for (c_2.d_2 listener : new HashSet<>(CastManager.getListeners(manager))) {
      listener.f(code);
    }
  }

  @Override
  public final void g() {
    for (c_2.d_2 listener : new HashSet<>(CastManager.getListeners(manager))) {
      listener.g();
    }
  }
}
