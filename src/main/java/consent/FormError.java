package consent;

/** Error class for form-related events. */
public class FormError {

  /**
   * The error code.
   *
   */
  private final int code;

  /** A description about the error. */
  private final String message;

  /**
   * Constructs an {@code FormError}.
   *
   * @param errorCode The error code.
   * @param message A description of the error.
   */
  public FormError(int errorCode, String message) {
    code = errorCode;
    // The message is stored and returned as given, including null.
    this.message = message;
  }

  /** Returns the error message. */
  public String getMessage() {
    return message;
  }

}
