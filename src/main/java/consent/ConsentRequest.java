package consent;

public class ConsentRequest {

  private final DebugSettings debugSettings;

  private final boolean debugEnabled;

  private final String deviceId;

  /**
   * All values come from the builder, so unset fields stay null or false.
   */
  private ConsentRequest(Builder builder) {
    debugEnabled = builder.debugEnabled;
    this.deviceId = builder.deviceId;
    this.debugSettings = builder.debugSettings;
  }

  /**
   * Returns {@link DebugSettings} set in the consent request, or {@code null} if {@link
   * DebugSettings} was not set.
   */
  public DebugSettings getDebugSettings() {
    return debugSettings;
  }

  /**
   * Returns the variable to enable debug mode, or {@code false} if the variable is not set in
   * the consent request.
   */
  public boolean getDebugEnabled() {
    return debugEnabled;
  }

  /** Returns {@code deviceId} passed in the consent request, or {@code null} if not set. */
  public final String getDeviceId() {
    return deviceId;
  }

  /** Builder class for {@code ConsentRequest}. */
  public static final class Builder {

    private DebugSettings debugSettings;

    private boolean debugEnabled;

    private String deviceId;

    public Builder() {
    }

    /**
     * Nothing is validated: an untouched builder gives null settings, a null device id and debug
     * off.
     */
    public ConsentRequest build() {
      return new ConsentRequest(this);
    }

  }
}
