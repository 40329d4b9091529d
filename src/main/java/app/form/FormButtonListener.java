/*
 * Opens a field's nested FormModel in a new FormDialogHost when the field's button is clicked, and
 * sets RefreshRunnable as that dialog's dismiss action, so the parent renderer rebuilds its fields
 * once the nested dialog closes.
 */
package app.form;

import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

class FormButtonListener implements View.OnClickListener {
    FormButtonListener(FormRenderer _formRenderer, FormRenderer.FormModel _formModel, LayoutInflater _layoutInflater) {
        renderer = _formRenderer;
        model = _formModel;
        inflater = _layoutInflater;
    }

    @Override
    public void onClick(View v) {
        // The parent renderer's fragment is set in its createView, which has already run by the
        // time this button exists.
        FragmentTransaction transaction = FormRenderer.getFragment(renderer).getParentFragmentManager().beginTransaction();

        FormRenderer formRenderer = new FormRenderer(model);
        FormRenderer.FormDialogHost formDialog = new FormRenderer.FormDialogHost();
        formDialog.setForm(formRenderer);
        formDialog.setDismissAction(new RefreshRunnable(this));

        formDialog.setStyle(1, 0);
        formDialog.show(transaction, "chartSettings");
    }

    final FormRenderer.FormModel model;
    final FormRenderer renderer;
    final LayoutInflater inflater;
}
