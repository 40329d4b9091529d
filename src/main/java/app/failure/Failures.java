package app.failure;

/**
 * Accessor for the failure cause held by a {@link FailureSource}.
 */
public abstract class Failures {

  /** Returns the throwable carried by the failure source. */
  public static Throwable getThrowable(FailureSource source) {
    // Reaches the protected accessor because both classes share a package.
    return source.getThrowable();
  }

}
