/*
 * Builds a form's view inside a host fragment; the registries let the form add runnables for when
 * that host is cancelled or dismissed.
 */
package app.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public interface FormFactory {

    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState, Fragment fragment,
                           OnDismissRegistry onDismissRegistry, OnCancelRegistry onCancelRegistry);
}
