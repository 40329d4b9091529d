/*
 * Producer-side handle for a TaskImpl that consumers obtain through getTask. The producer
 * completes it once: setResult and setException fail if it is already complete, while the try
 * versions return false instead.
 */
package tasks;

public final class TaskCompletionSource {

  private final TaskImpl task = new TaskImpl();

  public final ReviewTask getTask() {
    return task;
  }

  public final void setException(Exception exception) {
    task.setException(exception);
  }

  public final void setResult(Object result) {
    task.setResult(result);
  }

  public final boolean trySetException(Exception exception) {
    return task.trySetException(exception);
  }

  public final boolean trySetResult(Object result) {
    return task.trySetResult(result);
  }

}
