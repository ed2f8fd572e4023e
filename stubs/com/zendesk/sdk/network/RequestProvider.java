// Plain stand-in for com.zendesk.sdk.network.RequestProvider (Zendesk SDK).
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.service.ZendeskCallback;

import java.util.List;

/**
 * Only two of the SDK's request methods.
 */
public interface RequestProvider {
  void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback);

  void getAllRequests(ZendeskCallback<List<CreateRequest>> callback);
}
