package cast;

/**
 * Seek progress state of the CastSeekBar. Equality considers only the progress.
 */
public final class ProgressState {
  public boolean enabled;

  public int max;

  public int progress;

  /**
   * enabled and max are ignored, so states differing only in them compare equal.
   */
  @Override
  public final boolean equals(Object o) {
    return (this == o) || (o instanceof ProgressState
            && ((ProgressState) o).progress == this.progress);
  }

  @Override
  public final int hashCode() {
    return ((Integer) this.progress).hashCode();
  }
}
