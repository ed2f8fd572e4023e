package subtitle;

import text.TextCue;
import text.TimedText;

import java.util.List;

/** Timed text with a single event that always returns the same list of cues. */
@Deprecated
final class StaticSubtitle implements TimedText {

  private final List<TextCue> cues;

  public StaticSubtitle(List<TextCue> cues) {
    this.cues = cues;
  }

  @Override
  public List<TextCue> getCues(long timeUs) {
    // The same list is returned for every timeUs, so the cues never change over time.
    return cues;
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    // -1 at every time, since no event lies after any timeUs.
    return -1;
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
