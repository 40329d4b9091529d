/*
 * Dismiss action for a nested form dialog: it rebuilds the parent renderer's field views, using
 * the inflater of the button listener that opened the dialog.
 */
package app.form;

class RefreshRunnable implements Runnable {

    RefreshRunnable(FormButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public void run() {
        FormRenderer renderer = this.buttonListener.renderer;
        renderer.refresh(this.buttonListener.inflater);
    }

    final FormButtonListener buttonListener;
}
