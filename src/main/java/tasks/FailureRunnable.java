/*
 * Runnable sent to an executor by OnFailureListenerWrapper; under the wrapper's lock, it passes
 * the task's exception to the wrapper's listener, if that listener is not null.
 */
package tasks;

final class FailureRunnable implements Runnable {

  final OnFailureListenerWrapper owner;
  final ReviewTask task;

  FailureRunnable(OnFailureListenerWrapper owner, ReviewTask task) {
    this.owner = owner;
    this.task = task;
  }

  public final void run() {
    synchronized (OnFailureListenerWrapper.getLock(owner)) {
      if (OnFailureListenerWrapper.getListener(owner) != null) {
        OnFailureListenerWrapper.getListener(owner).onFailure(task.getException());
      }
      return;
    }

  }

}
