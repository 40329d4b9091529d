/*
 * Runnable sent to an executor by OnSuccessListenerWrapper; under the wrapper's lock, it passes
 * the task's result to the wrapper's listener, if that listener is not null.
 */
package tasks;

final class SuccessRunnable implements Runnable {

  final OnSuccessListenerWrapper owner;
  final ReviewTask task;

  SuccessRunnable(OnSuccessListenerWrapper owner, ReviewTask task) {
    this.owner = owner;
    this.task = task;
  }

  public final void run() {
    synchronized (OnSuccessListenerWrapper.getLock(owner)) {
      if (OnSuccessListenerWrapper.getListener(owner) != null) {
        OnSuccessListenerWrapper.getListener(owner).onSuccess(task.getResult());
      }
      return;
    }
  }

}
