/*
 * Lets a form register runnables to run when its dialog is dismissed.
 */
package app.form;

public interface OnDismissRegistry {
    public void addOnDismiss(Runnable dismissRunnable);
}
