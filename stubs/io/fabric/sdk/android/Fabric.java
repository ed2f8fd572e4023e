// Plain stand-in for io.fabric.sdk.android.Fabric (Fabric): never initialized, does nothing.
package io.fabric.sdk.android;

public final class Fabric {
  private Fabric() {}

  public static boolean isInitialized() {
    return false;
  }
}
