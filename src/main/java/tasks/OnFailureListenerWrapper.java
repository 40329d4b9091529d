/*
 * Adapts a failure listener to the completion callback. For an unsuccessful task, it checks under
 * its lock that a listener exists, then gives the executor a FailureRunnable that delivers the
 * exception. The runnable repeats the null check under the same lock.
 */
package tasks;

import java.util.concurrent.Executor;

final class OnFailureListenerWrapper
    implements ListenerWrapper {

  private final Executor executor;
  private final OnFailureListener listener;
  private final Object lock = new Object();

  public OnFailureListenerWrapper(Executor executor,
      OnFailureListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  static OnFailureListener getListener(OnFailureListenerWrapper owner) {
    return owner.listener;
  }

  static Object getLock(OnFailureListenerWrapper owner) {
    return owner.lock;
  }

  @Override
  public final void onComplete(ReviewTask task) {
    if (!task.isSuccessful()) {
      synchronized (lock) {
        if (listener == null) {
          return;
        }
      }
      executor.execute(new FailureRunnable(this, task));
    }
    return;
  }

}
