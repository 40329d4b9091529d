/*
 * Static helpers for tasks. await returns at once for a completed task; otherwise it registers a
 * BlockingWaiter as both the success and the failure listener on the background executor, waits,
 * and then unwraps the outcome. forResult and forException build tasks that are already complete.
 */
package tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import common.Checks;

public abstract class Tasks {

    public static Object await(ReviewTask task) throws InterruptedException, ExecutionException {
        Checks.checkNotNull(task, "Task must not be null");
        if (task.isComplete()) {
            return getResult(task);
        }
        // Registered for both outcomes, so either a success or a failure reaches the waiter.
        BlockingWaiter waiter = new BlockingWaiter(null);
        bindBlockingListeners(task, waiter);
        waiter.waitUntilDone();
        return getResult(task);
    }

    public static ReviewTask forException(Exception exception) {
        TaskImpl taskSource = new TaskImpl();
        taskSource.setException(exception);
        return taskSource;
    }

    public static ReviewTask forResult(Object result) {
        TaskImpl taskSource = new TaskImpl();
        taskSource.setResult(result);
        return taskSource;
    }

    private static Object getResult(ReviewTask task) throws ExecutionException {
        if (!task.isSuccessful()) {
            // A failed task surfaces as ExecutionException, wrapping the task's stored exception.
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }

    private static void bindBlockingListeners(ReviewTask task, BlockingListener blockingWaiter) {
        Executor executor = TaskExecutors.backgroundExecutor;
        task.addOnSuccessListener(executor, blockingWaiter);
        task.addOnFailureListener(executor, blockingWaiter);
    }
}
