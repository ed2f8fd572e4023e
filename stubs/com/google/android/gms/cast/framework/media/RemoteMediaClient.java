// Plain stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (Google Cast
// framework). It keeps what is loaded (the queue, the current item, play state and position)
// and tells its listeners; nothing is sent anywhere.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Methods return void where the real client returns a PendingResult, and each change applies and
 * notifies listeners at once instead of after the device replies. repeatMode, customData and the
 * periodMs of addProgressListener are ignored: progress listeners hear only of status changes,
 * always with duration 0, not every period. getApproximateStreamPosition does not advance while
 * playing, unlike the real client, which estimates the position from elapsed time.
 */
public class RemoteMediaClient {

  public interface Listener {
    void onStatusUpdated();

    void onMetadataUpdated();

    void onQueueStatusUpdated();

    void onPreloadStatusUpdated();

    void onSendingRemoteMediaRequest();

    void onAdBreakStatusUpdated();
  }

  public interface ProgressListener {
    void onProgressUpdated(long progressMs, long durationMs);
  }

  private final List<MediaQueueItem> queue = new ArrayList<>();
  private final MediaQueue mediaQueue = new MediaQueue(this);
  private final List<Listener> listeners = new ArrayList<>();
  private final List<ProgressListener> progressListeners = new ArrayList<>();
  private int nextItemId = 1;
  private int currentItemId = MediaQueueItem.INVALID_ITEM_ID;
  private boolean playing;
  private long positionMs;

  public RemoteMediaClient() {}

  public void load(MediaInfo mediaInfo) {
    load(mediaInfo, true, 0);
  }

  public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
    queueLoad(new MediaQueueItem[] {new MediaQueueItem.Builder(mediaInfo).build()}, 0, 0,
        playPosition, null);
    playing = autoplay;
    notifyStatus();
  }

  public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode,
      JSONObject customData) {
    queueLoad(items, startIndex, repeatMode, 0, customData);
  }

  public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, long playPosition,
      JSONObject customData) {
    if (items == null || items.length == 0 || startIndex < 0 || startIndex >= items.length) {
      throw new IllegalArgumentException("Invalid queue: " + (items == null ? 0 : items.length)
          + " items, start index " + startIndex);
    }
    notifySending();
    queue.clear();
    for (MediaQueueItem item : items) {
      queue.add(new MediaQueueItem.Builder(item).setItemId(nextItemId++).build());
    }
    currentItemId = queue.get(startIndex).getItemId();
    positionMs = Math.max(0, playPosition);
    playing = true;
    notifyQueue();
    notifyStatus();
  }

  public void queueRemoveItems(int[] itemIdsToRemove, JSONObject customData) {
    if (itemIdsToRemove == null) {
      throw new IllegalArgumentException("itemIdsToRemove must not be null");
    }
    notifySending();
    for (int id : itemIdsToRemove) {
      for (int i = queue.size() - 1; i >= 0; i--) {
        if (queue.get(i).getItemId() == id) {
          queue.remove(i);
        }
      }
      if (id == currentItemId) {
        currentItemId = queue.isEmpty() ? MediaQueueItem.INVALID_ITEM_ID : queue.get(0).getItemId();
        positionMs = 0;
      }
    }
    if (queue.isEmpty()) {
      playing = false;
    }
    notifyQueue();
    notifyStatus();
  }

  public MediaQueue getMediaQueue() {
    return mediaQueue;
  }

  /** The item being played, or null when nothing is loaded. */
  public MediaInfo getMediaInfo() {
    for (MediaQueueItem item : queue) {
      if (item.getItemId() == currentItemId) {
        return item.getMedia();
      }
    }
    return null;
  }

  public boolean hasMediaSession() {
    return !queue.isEmpty();
  }

  public void play() {
    playing = !queue.isEmpty();
    notifyStatus();
  }

  public void pause() {
    playing = false;
    notifyStatus();
  }

  public void stop() {
    playing = false;
    positionMs = 0;
    notifyStatus();
  }

  public void seek(long position) {
    positionMs = Math.max(0, position);
    notifyStatus();
  }

  public boolean isPlaying() {
    return playing;
  }

  public long getApproximateStreamPosition() {
    return positionMs;
  }

  public void addListener(Listener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public boolean addProgressListener(ProgressListener listener, long periodMs) {
    if (listener == null || progressListeners.contains(listener)) {
      return false;
    }
    progressListeners.add(listener);
    return true;
  }

  public void removeProgressListener(ProgressListener listener) {
    progressListeners.remove(listener);
  }

  List<MediaQueueItem> queueItems() {
    return Collections.unmodifiableList(queue);
  }

  private void notifySending() {
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onSendingRemoteMediaRequest();
    }
  }

  private void notifyQueue() {
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onQueueStatusUpdated();
    }
  }

  private void notifyStatus() {
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onStatusUpdated();
    }
    for (ProgressListener listener : new ArrayList<>(progressListeners)) {
      listener.onProgressUpdated(positionMs, 0);
    }
  }
}
