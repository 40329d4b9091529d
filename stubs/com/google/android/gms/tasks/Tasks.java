// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services tasks, not on Maven
// Central): makes a task that has already succeeded with the given result.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }
}
