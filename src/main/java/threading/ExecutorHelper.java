package threading;

public abstract class ExecutorHelper {

  /** Executes the task with the {@link TaskExecutor}. */
  public static void executeOn(
      TaskExecutor taskExecutor, Runnable task) {
    // Always goes through the serial executor, never through the main executor.
    taskExecutor.getSerialExecutor().execute(task);
  }
}
