package consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzcn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Settings that control debug mode for a consent request.
 */
public class DebugSettings {

  private final int geography;
  private final boolean testMode;

  /**
   * Only the geography comes from the builder; test mode is computed in build() and passed in.
   */
  private DebugSettings(boolean testMode, Builder builder) {
    this.testMode = testMode;
    this.geography = builder.debugGeography;
  }

  /** Returns the debug geography used for this consent request. */
  public int getGeography() {
    return geography;
  }

  public boolean getTestMode() {
    return testMode;
  }

  /**
   * Builder class for creating a {@code DebugSettings} object.
   */
  public static class Builder {

    private final Context context;
    private final List testDeviceIds = new ArrayList<>();
    private boolean forceTestMode;
    private int debugGeography = 0;

    public Builder(Context context) {
      // Keeps the application context, so the builder does not hold on to an Activity.
      this.context = context.getApplicationContext();
    }

    public DebugSettings build() {
      Collection deviceIds = testDeviceIds;
      // Short-circuits: once one check is true, the later checks are not run.
      boolean testMode =
          zzcn.b()
              // Enable test mode if this device is one of the test devices.
              || deviceIds.contains(zzcn.a(context))
              || forceTestMode;

      return new DebugSettings(testMode, this);
    }

  }
}
