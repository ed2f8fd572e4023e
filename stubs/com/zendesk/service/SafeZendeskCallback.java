// Plain stand-in for com.zendesk.service.SafeZendeskCallback (Zendesk SDK): passes results on to
// the wrapped callback until cancel() is called.
package com.zendesk.service;

public class SafeZendeskCallback<T> extends ZendeskCallback<T> {
  private final ZendeskCallback<T> callback;
  private volatile boolean cancelled;

  public SafeZendeskCallback(ZendeskCallback<T> callback) {
    this.callback = callback;
  }

  public static <T> SafeZendeskCallback<T> from(ZendeskCallback<T> callback) {
    return new SafeZendeskCallback<>(callback);
  }

  @Override
  public void onSuccess(T result) {
    if (!cancelled && callback != null) {
      callback.onSuccess(result);
    }
  }

  @Override
  public void onError(ErrorResponse error) {
    if (!cancelled && callback != null) {
      callback.onError(error);
    }
  }

  public void cancel() {
    cancelled = true;
  }
}
