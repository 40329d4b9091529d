package app.failure;

/**
 * Base for objects that can expose a failure cause.
 */
public abstract class FailureSource {

  /**
   * Creates the failure source.
   */
  protected FailureSource() {
  }

  /**
   * Returns the associated throwable.
   */
  protected abstract Throwable getThrowable();
}
