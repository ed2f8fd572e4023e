/*
 * Forwards measurement on/off requests to a wrapped r2_2 delegate, passing the flag unchanged to
 * its d method.
 */
package analytics;

import com.google.android.gms.internal.measurement.r2_2;

public class MeasurementToggle {
   private final r2_2 delegate;

   public MeasurementToggle(r2_2 delegate) {
      this.delegate = delegate;
   }

   public final void setEnabled(boolean enabled) {
      this.delegate.d(enabled);
   }
}
