/*
 * Holds a task's outcome behind one lock and notifies queued listener wrappers when the task
 * completes. Each completing setter records the outcome under the lock, then calls the queue
 * outside it. A listener added after completion triggers notifyIfComplete, so it is still told.
 */
package tasks;

import java.util.concurrent.Executor;

import common.Checks;

/**
 * Implementation of ReviewTask with success and failure cases.
 */
final class TaskImpl extends ReviewTask {

  /**
   * Guards completed, result and exception.
   */
  private final Object lock = new Object();
  private final CompletionQueue listenerQueue = new CompletionQueue();
  /**
   * Set to true by each completing setter and never set back to false.
   */
  private boolean completed;
  private Object result;
  private Exception exception;

  public TaskImpl() {
  }

  /**
   * Makes getResult reject a read made before completion.
   */
  private final void checkComplete() {
    Checks.checkState(completed,
        "Task is not yet complete");
  }

  private final void checkNotComplete() {
    Checks.checkState(!completed,
        "Task is already complete");
  }

  /**
   * The lock is held only to read completed; the queue is notified after the lock is released.
   */
  private final void notifyIfComplete() {
    synchronized (lock) {
      if (!completed) {
        return;
      }
    }
    listenerQueue.notifyListeners(this);
  }

  @Override
  public final ReviewTask addOnCompleteListener(OnCompleteListener listener) {
    // Unlike the other two add methods, this one takes no executor and uses
    // TaskExecutors.defaultExecutor.
    Executor executor = TaskExecutors.defaultExecutor;
    listenerQueue.add(new OnCompleteListenerWrapper(executor, listener));
    notifyIfComplete();
    return this;
  }

  @Override
  public final ReviewTask addOnFailureListener(Executor executor,
      OnFailureListener listener) {
    listenerQueue.add(
        new OnFailureListenerWrapper(executor, listener));
    notifyIfComplete();
    return this;
  }

  @Override
  public final ReviewTask addOnSuccessListener(Executor executor,
      OnSuccessListener listener) {
    listenerQueue.add(
        new OnSuccessListenerWrapper(executor, listener));
    notifyIfComplete();
    return this;
  }

  @Override
  public final Exception getException() {
    synchronized (lock) {
      return exception;
    }
  }

  @Override
  public final Object getResult() {
    Exception exception;
    Object result;
    synchronized (lock) {
      checkComplete();
      exception = this.exception;
      // A failed task throws from getResult, wrapping its exception, instead of returning null.
      if (exception != null) {
        throw new TaskRuntimeException(exception);
      }
      result = this.result;
    }
    return result;
  }

  @Override
  public final boolean isComplete() {
    synchronized (lock) {
      return completed;
    }
  }

  @Override
  public final boolean isSuccessful() {
    boolean succeeded;
    synchronized (lock) {
      succeeded = completed && exception == null;
    }
    return succeeded;
  }

  /**
   * Throws through checkNotComplete if the task is already complete; listeners are notified after
   * the lock is released.
   */
  public final void setException(Exception exception) {
    synchronized (lock) {
      checkNotComplete();
      completed = true;
      this.exception = exception;
    }
    listenerQueue.notifyListeners(this);
  }

  public final void setResult(Object result) {
    synchronized (lock) {
      checkNotComplete();
      completed = true;
      this.result = result;
    }
    listenerQueue.notifyListeners(this);
  }

  /**
   * Returns false and changes nothing if the task is already complete, so that concurrent
   * producers complete it only once.
   */
  public final boolean trySetException(Exception exception) {
    synchronized (lock) {
      if (completed) {
        return false;
      }
      completed = true;
      this.exception = exception;
    }
    listenerQueue.notifyListeners(this);
    return true;
  }

  public final boolean trySetResult(Object result) {
    synchronized (lock) {
      if (completed) {
        return false;
      }
      completed = true;
      this.result = result;
    }
    listenerQueue.notifyListeners(this);
    return true;
  }
}
