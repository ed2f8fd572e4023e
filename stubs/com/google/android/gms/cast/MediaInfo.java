// Plain stand-in for com.google.android.gms.cast.MediaInfo (Google Cast): the content id (a URL)
// and content type of one item sent to the cast device.
package com.google.android.gms.cast;

public class MediaInfo {
  public static final int STREAM_TYPE_BUFFERED = 1;

  private final String contentId;
  private String contentType;
  private int streamType = STREAM_TYPE_BUFFERED;

  MediaInfo(String contentId) {
    this.contentId = contentId;
  }

  public String getContentId() {
    return contentId;
  }

  public String getContentType() {
    return contentType;
  }

  public int getStreamType() {
    return streamType;
  }

  public static class Builder {
    private final MediaInfo info;

    public Builder(String contentId) {
      info = new MediaInfo(contentId);
    }

    public Builder setContentType(String contentType) {
      info.contentType = contentType;
      return this;
    }

    public Builder setStreamType(int streamType) {
      info.streamType = streamType;
      return this;
    }

    public MediaInfo build() {
      return info;
    }
  }
}
