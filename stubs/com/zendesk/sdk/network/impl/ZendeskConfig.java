// Plain stand-in for com.zendesk.sdk.network.impl.ZendeskConfig (Zendesk SDK). Nothing is sent:
// provider().requestProvider() keeps created requests in memory, gives each an id and answers
// success through the callback.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

public enum ZendeskConfig {
  INSTANCE;

  private final MemoryRequestProvider requestProvider = new MemoryRequestProvider();
  private boolean initialized;

  /**
   * Ignores all four arguments; the SDK sets itself up from them.
   */
  public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
    initialized = true;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public ProviderStore provider() {
    return new ProviderStore() {
      @Override
      public RequestProvider requestProvider() {
        return requestProvider;
      }
    };
  }

  public interface ProviderStore {
    RequestProvider requestProvider();
  }

  private static final class MemoryRequestProvider implements RequestProvider {
    private final List<CreateRequest> requests = new ArrayList<>();

    @Override
    public void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback) {
      synchronized (requests) {
        request.setId(String.valueOf(requests.size() + 1));
        requests.add(request);
      }
      if (callback != null) {
        // Answers at once on the calling thread and never with onError, while the SDK answers
        // after its network call.
        callback.onSuccess(request);
      }
    }

    @Override
    public void getAllRequests(ZendeskCallback<List<CreateRequest>> callback) {
      List<CreateRequest> copy;
      synchronized (requests) {
        copy = new ArrayList<>(requests);
      }
      if (callback != null) {
        callback.onSuccess(copy);
      }
    }
  }
}
