/*
 * Lets a form register runnables to run when its dialog is cancelled.
 */
package app.form;

public interface OnCancelRegistry {
    public void addOnCancel(Runnable cancelRunnable);
}
