/*
 * Holds four edge coordinates, a padding value and a visibility flag as mutable public fields, and
 * compares instances by value over all six.
 */
package cast;

import com.google.android.gms.common.internal.Objects;

/**
 * Bounds, padding and visibility of the CastSeekBar.
 */
public final class SeekBarMetrics {
  public int top;

  public int left;

  public int right;

  public int bottom;

  public int padding;

  public boolean visible;

  @Override
  public final boolean equals(Object o) {
    return (this == o) || (o instanceof SeekBarMetrics
        && ((SeekBarMetrics) o).left == this.left && ((SeekBarMetrics) o).top == this.top
        && ((SeekBarMetrics) o).right == this.right && ((SeekBarMetrics) o).bottom == this.bottom
        && ((SeekBarMetrics) o).padding == this.padding
        && ((SeekBarMetrics) o).visible == this.visible);
  }

  @Override
  public final int hashCode() {
    // Hashes the same six fields that equals compares, so equal instances share a hash code;
    // changing a field after an instance is used as a map key breaks lookup.
    return Objects.hashCode(this.left, this.top, this.right, this.bottom, this.padding,
        this.visible);
  }
}
