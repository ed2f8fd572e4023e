// Plain stand-in for com.google.android.gms.cast.framework.media.MediaQueue (Google Cast
// framework): a read view of the queue its RemoteMediaClient keeps.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

/**
 * Reads the client's list, so getItemAtIndex is null only out of range, while the real queue
 * fetches items asynchronously.
 */
public class MediaQueue {
  private final RemoteMediaClient client;

  MediaQueue(RemoteMediaClient client) {
    this.client = client;
  }

  public int[] getItemIds() {
    List<MediaQueueItem> items = client.queueItems();
    int[] ids = new int[items.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = items.get(i).getItemId();
    }
    return ids;
  }

  public int getItemCount() {
    return client.queueItems().size();
  }

  public MediaQueueItem getItemAtIndex(int index) {
    List<MediaQueueItem> items = client.queueItems();
    return index >= 0 && index < items.size() ? items.get(index) : null;
  }

  public int indexOfItemWithId(int itemId) {
    List<MediaQueueItem> items = client.queueItems();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).getItemId() == itemId) {
        return i;
      }
    }
    return -1;
  }
}
