// Plain stand-in for com.google.android.exoplayer2.ext.cast.CastPlayer (ExoPlayer cast extension).
// A Player (built on ExoPlayer's SimpleBasePlayer) that keeps its own queue of media items,
// follows the sessions of the CastContext stand-in and hands its queue to the session's
// RemoteMediaClient while a session is connected. Positions move only on seeks.
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleBasePlayer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the playlist as two parallel lists, queue and uids. Each added item takes a fresh uid from
 * nextUid, so getState reports the same entry for an item across moves and removals. Each handler
 * updates the local fields and, while a RemoteMediaClient is held, calls sendQueue, which reloads
 * the whole queue on the receiver at currentIndex and positionMs. The session callbacks set or
 * clear that client and tell the SessionAvailabilityListener.
 */
public final class CastPlayer extends SimpleBasePlayer {

  private static final Commands COMMANDS = new Commands.Builder()
      .addAll(COMMAND_PLAY_PAUSE, COMMAND_PREPARE, COMMAND_STOP, COMMAND_SEEK_TO_DEFAULT_POSITION,
          COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
          COMMAND_SEEK_TO_PREVIOUS, COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, COMMAND_SEEK_TO_NEXT,
          COMMAND_SEEK_TO_MEDIA_ITEM, COMMAND_SET_REPEAT_MODE, COMMAND_GET_CURRENT_MEDIA_ITEM,
          COMMAND_GET_TIMELINE, COMMAND_SET_MEDIA_ITEM, COMMAND_CHANGE_MEDIA_ITEMS, COMMAND_RELEASE)
      .build();

  private final CastContext castContext;
  private final SessionListener sessionListener = new SessionListener();
  private final List<MediaItem> queue = new ArrayList<>();
  private final List<Long> uids = new ArrayList<>();
  private long nextUid;
  private int currentIndex;
  private long positionMs;
  private boolean playWhenReady;
  private int playbackState = STATE_IDLE;
  private int repeatMode = REPEAT_MODE_OFF;
  private RemoteMediaClient remoteMediaClient;
  private SessionAvailabilityListener sessionAvailabilityListener;

  public CastPlayer(CastContext castContext) {
    super(Looper.getMainLooper());
    this.castContext = castContext;
    castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
    CastSession session = castContext.getSessionManager().getCurrentCastSession();
    remoteMediaClient = session != null ? session.getRemoteMediaClient() : null;
  }

  public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
    sessionAvailabilityListener = listener;
  }

  public boolean isCastSessionAvailable() {
    return remoteMediaClient != null;
  }

  @Override
  protected State getState() {
    List<MediaItemData> playlist = new ArrayList<>();
    for (int i = 0; i < queue.size(); i++) {
      playlist.add(new MediaItemData.Builder(uids.get(i)).setMediaItem(queue.get(i)).build());
    }
    State.Builder state = new State.Builder()
        .setAvailableCommands(COMMANDS)
        .setPlaylist(playlist)
        .setRepeatMode(repeatMode)
        .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        .setPlaybackState(queue.isEmpty() ? STATE_IDLE : playbackState);
    if (!queue.isEmpty()) {
      state.setCurrentMediaItemIndex(currentIndex).setContentPositionMs(positionMs);
    }
    return state.build();
  }

  @Override
  protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
    if (remoteMediaClient != null) {
      if (playWhenReady) {
        remoteMediaClient.play();
      } else {
        remoteMediaClient.pause();
      }
    }
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handlePrepare() {
    // Sets READY even with no cast session. In ExoPlayer's CastPlayer, the playback state follows
    // the receiver's media status instead.
    playbackState = STATE_READY;
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleStop() {
    playbackState = STATE_IDLE;
    if (remoteMediaClient != null) {
      remoteMediaClient.stop();
    }
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleRelease() {
    castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
    remoteMediaClient = null;
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleSetRepeatMode(int repeatMode) {
    // The mode is only stored here and reaches the receiver with the next sendQueue. ExoPlayer's
    // CastPlayer sends a repeat-mode change to the receiver at once.
    this.repeatMode = repeatMode;
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleSetMediaItems(List<MediaItem> mediaItems, int startIndex,
      long startPositionMs) {
    queue.clear();
    uids.clear();
    addItems(0, mediaItems);
    currentIndex = startIndex == C.INDEX_UNSET ? 0 : Math.min(startIndex, Math.max(0, queue.size() - 1));
    positionMs = startPositionMs == C.TIME_UNSET ? 0 : startPositionMs;
    playbackState = remoteMediaClient != null ? STATE_READY : STATE_IDLE;
    sendQueue();
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleAddMediaItems(int index, List<MediaItem> mediaItems) {
    index = Math.min(index, queue.size());
    addItems(index, mediaItems);
    if (queue.size() > mediaItems.size() && index <= currentIndex) {
      currentIndex += mediaItems.size();
    }
    sendQueue();
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleRemoveMediaItems(int fromIndex, int toIndex) {
    toIndex = Math.min(toIndex, queue.size());
    for (int i = toIndex - 1; i >= fromIndex; i--) {
      queue.remove(i);
      uids.remove(i);
    }
    if (currentIndex >= toIndex) {
      currentIndex -= toIndex - fromIndex;
    } else if (currentIndex >= fromIndex) {
      currentIndex = Math.max(0, Math.min(fromIndex, queue.size() - 1));
      positionMs = 0;
    }
    sendQueue();
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleMoveMediaItems(int fromIndex, int toIndex, int newIndex) {
    toIndex = Math.min(toIndex, queue.size());
    Long currentUid = queue.isEmpty() ? null : uids.get(currentIndex);
    List<MediaItem> movedItems = new ArrayList<>(queue.subList(fromIndex, toIndex));
    List<Long> movedUids = new ArrayList<>(uids.subList(fromIndex, toIndex));
    queue.subList(fromIndex, toIndex).clear();
    uids.subList(fromIndex, toIndex).clear();
    newIndex = Math.min(newIndex, queue.size());
    queue.addAll(newIndex, movedItems);
    uids.addAll(newIndex, movedUids);
    if (currentUid != null) {
      currentIndex = uids.indexOf(currentUid);
    }
    sendQueue();
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
    if (mediaItemIndex != C.INDEX_UNSET && mediaItemIndex < queue.size()) {
      boolean newItem = mediaItemIndex != currentIndex;
      currentIndex = mediaItemIndex;
      this.positionMs = positionMs == C.TIME_UNSET ? 0 : positionMs;
      if (newItem) {
        sendQueue();
      } else if (remoteMediaClient != null) {
        remoteMediaClient.seek(this.positionMs);
      }
    }
    return Futures.immediateVoidFuture();
  }

  private void addItems(int index, List<MediaItem> mediaItems) {
    for (MediaItem item : mediaItems) {
      queue.add(index, item);
      uids.add(index, nextUid++);
      index++;
    }
  }

  /** Hands the whole queue, from the current item on, to the connected device. */
  private void sendQueue() {
    if (remoteMediaClient == null) {
      return;
    }
    if (queue.isEmpty()) {
      remoteMediaClient.queueRemoveItems(remoteMediaClient.getMediaQueue().getItemIds(), null);
      return;
    }
    MediaQueueItem[] items = new MediaQueueItem[queue.size()];
    for (int i = 0; i < items.length; i++) {
      MediaItem item = queue.get(i);
      String uri = item.localConfiguration != null ? item.localConfiguration.uri.toString() : item.mediaId;
      String mimeType = item.localConfiguration != null ? item.localConfiguration.mimeType : null;
      // Each MediaInfo carries only the URI and MIME type, so titles and other metadata never
      // reach the receiver. ExoPlayer's CastPlayer converts items with a MediaItemConverter that
      // carries the metadata as well.
      items[i] = new MediaQueueItem.Builder(
          new MediaInfo.Builder(uri).setContentType(mimeType).build()).build();
    }
    remoteMediaClient.queueLoad(items, currentIndex, repeatMode, positionMs, null);
    if (!playWhenReady) {
      remoteMediaClient.pause();
    }
  }

  private final class SessionListener implements SessionManagerListener<CastSession> {
    @Override
    public void onSessionStarting(CastSession session) {}

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
      sessionAvailable(session);
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {}

    @Override
    public void onSessionEnding(CastSession session) {
      sessionUnavailable();
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
      sessionUnavailable();
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {}

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
      sessionAvailable(session);
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {}

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
      sessionUnavailable();
    }
  }

  private void sessionAvailable(CastSession session) {
    if (remoteMediaClient == session.getRemoteMediaClient()) {
      return;
    }
    remoteMediaClient = session.getRemoteMediaClient();
    if (!queue.isEmpty()) {
      playbackState = STATE_READY;
      sendQueue();
    }
    invalidateState();
    if (sessionAvailabilityListener != null) {
      sessionAvailabilityListener.onCastSessionAvailable();
    }
  }

  private void sessionUnavailable() {
    if (remoteMediaClient == null) {
      return;
    }
    remoteMediaClient = null;
    playbackState = STATE_IDLE;
    invalidateState();
    if (sessionAvailabilityListener != null) {
      sessionAvailabilityListener.onCastSessionUnavailable();
    }
  }
}
