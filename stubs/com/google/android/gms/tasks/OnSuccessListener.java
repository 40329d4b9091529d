// Stand-in for com.google.android.gms.tasks.OnSuccessListener (Google Play services tasks, not on
// Maven Central): told the result of a task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
