/*
 * Adapts a success listener to the completion callback. For a successful task, it checks under its
 * lock that a listener exists, then gives the executor a SuccessRunnable that delivers the result.
 * The runnable repeats the null check under the same lock.
 */
package tasks;

import java.util.concurrent.Executor;

final class OnSuccessListenerWrapper
    implements ListenerWrapper {

  private final Executor executor;
  private final OnSuccessListener listener;
  private final Object lock = new Object();

  public OnSuccessListenerWrapper(Executor executor,
      OnSuccessListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  static OnSuccessListener getListener(OnSuccessListenerWrapper owner) {
    return owner.listener;
  }

  static Object getLock(OnSuccessListenerWrapper owner) {
    return owner.lock;
  }

  @Override
  public final void onComplete(ReviewTask task) {
    if (task.isSuccessful()) {
      synchronized (lock) {
        if (listener == null) {
          return;
        }
      }
      executor.execute(new SuccessRunnable(this, task));
    }
    return;
  }
}
