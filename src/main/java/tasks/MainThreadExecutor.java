package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Utility class to execute code on the main thread of an application.
 */
final class MainThreadExecutor implements Executor {

  private final Handler handler = new Handler(Looper.getMainLooper());

  public MainThreadExecutor() {
  }

  /**
   * Always posts to the main looper, so the runnable runs later even when called on the main
   * thread.
   */
  public final void execute(Runnable runnable) {
    handler.post(runnable);
  }

}
