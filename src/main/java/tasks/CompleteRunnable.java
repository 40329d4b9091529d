/*
 * Runnable handed to an executor for a completion listener wrapper; it locks on the wrapper's lock
 * and, if the wrapper still has a listener, passes it the finished task.
 */
package tasks;

final class CompleteRunnable implements Runnable {

  final OnCompleteListenerWrapper owner;
  final ReviewTask task;

  CompleteRunnable(OnCompleteListenerWrapper owner, ReviewTask task) {
    this.owner = owner;
    this.task = task;
  }

  public final void run() {
    synchronized (OnCompleteListenerWrapper.getLock(owner)) {
      if (OnCompleteListenerWrapper.getListener(owner) != null) {
        OnCompleteListenerWrapper.getListener(owner).onComplete(task);
      }
      return;
    }
  }

}
