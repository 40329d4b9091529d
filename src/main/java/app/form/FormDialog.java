/*
 * DialogFragment whose content comes from a FormFactory, set through setForm or produced lazily by
 * createForm, which returns null here so that a subclass can override it. onCreateView passes this
 * dialog to the factory as the fragment and as both registries. Runnables registered there are
 * run, in order, before the framework's own cancel or dismiss handling.
 */
package app.form;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormDialog extends DialogFragment implements OnDismissRegistry, OnCancelRegistry {

    public FormDialog() {
        super();
        cancelCallbacks = new ArrayList();
        dismissCallbacks = new ArrayList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FormFactory form = getForm();
        // Without a form no view is created.
        if (form == null) {
            return null;
        }

        return form.createView(inflater, container, savedInstanceState, this, this, this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void addOnCancel(Runnable cancelRunnable) {
        cancelCallbacks.add(cancelRunnable);
    }

    @Override
    public void addOnDismiss(Runnable dismissRunnable) {
        dismissCallbacks.add(dismissRunnable);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        runAndClear(cancelCallbacks);
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        runAndClear(dismissCallbacks);
        super.onDismiss(dialog);
    }

    /**
     * Runs each runnable in registration order, then empties the list, so a runnable registered
     * once runs at most once and a later view creation must register again.
     */
    public void runAndClear(List runArray) {
        Iterator<Runnable> iterator = runArray.iterator();
        while (iterator.hasNext()) {
            Runnable runnable = iterator.next();
            runnable.run();
        }
        runArray.clear();
    }

    /**
     * createForm is called only while no form is set, and again on every call for as long as it
     * keeps returning null.
     */
    protected FormFactory getForm() {
        if (form == null) {
            form = createForm();
        }
        return form;
    }

    protected FormFactory createForm() {
        return null;
    }

    public void setForm(FormFactory form) {
        this.form = form;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private ArrayList cancelCallbacks;
    private ArrayList dismissCallbacks;
    private FormFactory form;
}
