package subtitle;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import java.util.List;

/** Timed text with a single event that always returns the same list of cues. */
@Deprecated
final class StaticSubtitle implements Subtitle {

  private final List<Cue> cues;

  public StaticSubtitle(List<Cue> cues) {
    this.cues = cues;
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    // The same list is returned for every timeUs, so the cues never change over time.
    return cues;
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    // 0 before time zero, where the single event still lies ahead; -1 otherwise.
    return timeUs < 0 ? 0 : -1;
  }

  @Override
  public long getEventTime(int index) {
    return 0;
  }

  @Override
  public int getEventTimeCount() {
    return 1;
  }
}
