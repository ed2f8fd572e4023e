/*
 * Sends namespace messages, requests and updates through the manager's cast client, each only when
 * a client exists and its zzl() check passes; otherwise the call does nothing. Each send wraps a
 * write in a TaskApiCall with its own method key. Message and request results go to JoinCallback
 * and LaunchCallback, while updates get no result handler. Session status reports only update the
 * manager's status.
 */
package cast.session;

import com.google.android.gms.common.api.internal.TaskApiCall;
import f5.g_2;
import f5.l0_2;
import f5.w_2;

final class ManagerListener extends SessionManagerCallbackStub {
  final CastManager manager;

  ManagerListener(CastManager manager, SessionManagerInfo info) {
    this.manager = manager;
  }

  @Override
  public final void sendMessage(String namespace, String message) {
    // The null check short-circuits, so zzl() is never called on a missing client; the client is
    // fetched again for the cast below.
    if (CastManager.getCastClient(manager) != null && CastManager.getCastClient(manager).zzl()) {
      TaskApiCall.Builder builder = TaskApiCall.builder();
      l0_2 client = (l0_2) CastManager.getCastClient(manager);
      client
          .doWrite(
              builder
                  .run(new w_2(client, namespace, message, null))
                  .setMethodKey(8407)
                  .build())
          .c(new JoinCallback(this));
    }
  }

  @Override
  public final void sendRequest(String namespace, g_2 request) {
    if (CastManager.getCastClient(manager) != null && CastManager.getCastClient(manager).zzl()) {
      TaskApiCall.Builder builder = TaskApiCall.builder();
      l0_2 client = (l0_2) CastManager.getCastClient(manager);
      client
          .doWrite(
              builder
                  .run((m5.j_2<j5.p0_2, m6.i_2>) (apiClient, taskSource) ->
                      client.q(namespace, request, apiClient, taskSource))
                  .setMethodKey(8406)
                  .build())
          .c(new LaunchCallback(this));
    }
  }

  @Override
  public final void sendUpdate(String update) {
    if (CastManager.getCastClient(manager) != null && CastManager.getCastClient(manager).zzl()) {
      TaskApiCall.Builder builder = TaskApiCall.builder();
      l0_2 client = (l0_2) CastManager.getCastClient(manager);
      client
          .doWrite(
              builder
                  .run((m5.j_2<j5.p0_2, m6.i_2>) (apiClient, taskSource) ->
                      client.u(update, apiClient, taskSource))
                  .setMethodKey(8409)
                  .build());
    }
  }

  @Override
  public final void onSessionStatus(int status) {
    CastManager.updateStatus(manager, status);
  }
}
