/*
 * Builds a scrollable form dialog from a FormModel: createView inflates the dialog layout, then
 * adds one view per Field, chosen by its FieldType, with an optional heading above it. Check boxes
 * commit on every toggle and text fields commit when they lose focus. The focused text field is
 * tracked in focusedView and focusListener, so dismissing or cancelling the dialog still commits
 * it. A field of type form becomes a button that opens its model in a nested FormDialogHost, and
 * that dialog's dismissal refreshes this renderer.
 */
package app.form;

import app.chart.ui.DensityUtil;
import app.ui.AlertResIds;
import app.ui.LayoutResources;
import app.util.FragmentUtils;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormRenderer implements FormFactory {

    public FormRenderer(FormModel formModel) {
        this.model = formModel;
    }

    static FormModel getModel(FormRenderer formRenderer) {
        return formRenderer.model;
    }

    /**
     * getFragment returns null until createView has stored the hosting fragment.
     */
    static Fragment getFragment(FormRenderer formRenderer) {
        return formRenderer.fragment;
    }

    /**
     * Adds the optional heading, then the widget for the field's type; a type that no branch
     * matches leaves only the heading. Text types are added to the container by createTextField
     * itself, the other widgets here.
     */
    private void addField(Field field, LayoutInflater inflater, LinearLayout container) {
        Field.FieldType type = field.getType();

        String heading = field.getHeading();
        if (heading != null) {
            container.addView(createHeading(inflater, heading));
        }

        if (type == Field.FieldType.bool) {
            container.addView(createCheckBox(field, inflater));
        } else if (type == Field.FieldType.decimal || type == Field.FieldType.unsigned
        || type == Field.FieldType.integer || type == Field.FieldType.unsignedDecimal
        || type == Field.FieldType.text) {
            createTextField(field, inflater, container);
        } else if (type == Field.FieldType.form) {
            container.addView(createButton(field, inflater));
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState, Fragment ourFragment,
                           OnDismissRegistry onDismissRegistry, OnCancelRegistry onCancelRegistry) {
        // Commits the text field that still has focus when the dialog closes.
        Runnable onDismiss = new Runnable() {
            @Override
            public void run() {
                if (focusListener != null) {
                    // Passing false runs the commit branch, which also clears focusListener, so
                    // when both the cancel and the dismiss callbacks fire, the second call finds
                    // null and does nothing.
                    focusListener.onFocusChange(focusedView, false);
                }
            }
        };

        // The same runnable goes to both registries, so a cancel commits the focused field just as
        // a dismiss does.
        onDismissRegistry.addOnDismiss(onDismiss);
        onCancelRegistry.addOnCancel(onDismiss);

        // Kept for FormButtonListener, which opens nested dialogs through this fragment's parent
        // fragment manager.
        fragment = ourFragment;
        rootView = inflater.inflate(LayoutResources.formDialog, container, false);

        final int width = this.model.getWidth();
        if (width > 0) {
            // The model width is in dp and converted to pixels; zero or a negative width leaves
            // the layout's own minimum.
            this.rootView.setMinimumWidth((int) DensityUtil.dpToPx(width));
        }

        ((TextView) rootView.findViewById(AlertResIds.formTitle)).setText(this.model.getTitle());

        rootView.findViewById(AlertResIds.formHeader);

        scrollView = (ScrollView) rootView.findViewById(AlertResIds.formScroll);

        rootView.findViewById(AlertResIds.formTitle);

        button = (Button) rootView.findViewById(AlertResIds.formClose);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.dismiss(ourFragment);
            }
        });

        // Field views go into this layout, which refresh empties and refills, so createView must
        // run before addFields or refresh.
        this.container = (LinearLayout) rootView.findViewById(AlertResIds.formFields);

        this.addFields(inflater);

        return rootView;
    }

    public void addFields(LayoutInflater inflater) {
        // getFields is read on each call, so a model whose list changes between calls shows the
        // new fields after refresh.
        List<Field> fields = (List<Field>) this.model.getFields();
        Iterator<Field> iterator = fields.iterator();

        while (iterator.hasNext()) {
            addField(iterator.next(), inflater, container);
        }
    }

    /**
     * Rebuilds every field view from the model's current values; RefreshRunnable calls it when a
     * nested form dialog closes, so values changed there appear here.
     */
    public void refresh(LayoutInflater inflater) {
        container.removeAllViews();
        this.addFields(inflater);
    }


    public View createCheckBox(final Field field, LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(LayoutResources.formCheckBox, null);
        final CheckBox checkbox = (CheckBox) view.findViewById(AlertResIds.fieldCheckBox);

        // The initial state is applied before the change listener is attached, so restoring it
        // does not commit. A non-null value must be a Boolean, and null leaves the layout's
        // default state.
        Object value = field.getValue();

        if (value != null) {
            checkbox.setChecked(((Boolean)value).booleanValue());
        }

        checkbox.setText(field.getTitle());
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                field.commit(Boolean.valueOf(isChecked), FormRenderer.this);
            }
        });

        return view;
    }

    /**
     * The field's value must be a FormModel. The label is the model's label, else the field title,
     * else the model title: a model with no label on a field titled "Axes" gives "Axes".
     */
    public View createButton(final Field field, LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(LayoutResources.formButton, null);
        Button button = (Button) view.findViewById(AlertResIds.fieldButton);

        FormModel value = (FormModel) field.getValue();

        String label = value.getLabel();
        if (label == null) {
             label = field.getTitle();
        }

        if (label == null) {
            label = value.getTitle();
        }

        button.setText(label);

        // A click opens this nested model in its own dialog and refreshes this renderer when that
        // dialog is dismissed.
        button.setOnClickListener(new FormButtonListener(this, value, layoutInflater));
        return view;
    }

    /**
     * Headings are upper-cased in the default locale, so "Axis" appears as "AXIS".
     */
    public View createHeading(LayoutInflater layoutInflater, String heading) {
        View view = layoutInflater.inflate(LayoutResources.formHeading, null);
        ((TextView) view.findViewById(AlertResIds.fieldHeading)).setText(heading.toUpperCase());
        return view;
    }

    /**
     * Inflates a titled text field, picks the input type code for its FieldType, adds the view to
     * insertDst, then fills it with the field's value through toString.
     */
    public void createTextField(final Field field, LayoutInflater layoutInflater, LinearLayout insertDst) {
        View view = layoutInflater.inflate(LayoutResources.formTextField, null);

        TextView titleView = (TextView) view.findViewById(AlertResIds.fieldTitle);
        if (field.getTitle() != null) {
            titleView.setText(field.getTitle());
        }

        final EditText textField = (EditText) view.findViewById(AlertResIds.fieldInput);

        if (field.getHint() != null) {
            textField.setHint(field.getHint());
        }

        Field.FieldType type = field.getType();
        if (type == Field.FieldType.decimal) {
            textField.setInputType(12290);
        } else if (type == Field.FieldType.unsigned) {
            textField.setInputType(2);
        } else if (type == Field.FieldType.integer) {
            textField.setInputType(4098);
        } else if (type == Field.FieldType.unsignedDecimal) {
            textField.setInputType(8194);
        } else if (type == Field.FieldType.text) {
            textField.setInputType(1);
        }

        insertDst.addView(view);

        Object object = field.getValue();
        if (object != null) {
            textField.setText(object.toString());
        }

        // Gaining focus records this listener and the view so the dismiss runnable can commit an
        // unsaved edit; losing focus commits the current text and clears both.
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                if (gainFocus) {
                    FormRenderer.this.focusListener = this;
                    FormRenderer.this.focusedView = view;
                } else {
                    // The Editable returned by getText is committed, not a String copy; a field
                    // that stores it later shows it through toString.
                    field.commit(textField.getText(), FormRenderer.this);
                    FormRenderer.this.focusListener = null;
                    FormRenderer.this.focusedView = null;
                }
            }
        });
    }

    /**
     * Read by FormRenderer to build one widget; commit receives the user's new value together with
     * the renderer that showed it.
     */
    public interface Field {

        public enum FieldType {
            bool,
            integer,
            unsigned,
            decimal,
            unsignedDecimal,
            text,
            form
        }

        public String getHeading();
        public String getHint();
        public void commit(Object newValue, FormRenderer formRenderer);
        public String getTitle();
        public FieldType getType();
        public Object getValue();
    }

    /**
     * Dialog that shows a FormRenderer, runs an optional action after dismissal and, on
     * recreation, rebuilds the form from the saved model class name.
     */
    public static class FormDialogHost extends FormDialog {

        public FormDialogHost() {
            super();
            this.dismissAction = null;
        }

        public void setDismissAction(Runnable newDismissAction) {
            dismissAction = newDismissAction;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Rebuilds only after recreation and only when no form was set, by instantiating the
            // saved class through its no-argument constructor.
            if (savedInstanceState != null &&
                savedInstanceState.containsKey("formClass") && this.form == null) {
                try {
                    FormRenderer.FormModel formModel = (FormRenderer.FormModel)Class.forName(savedInstanceState.getString("formClass")).newInstance();
                    this.form = new FormRenderer(formModel);
                    setForm(this.form);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // If the class cannot be found or instantiated, a placeholder model with no
                    // fields and a reload notice is used, so the dialog still opens.
                    this.form = new FormRenderer(new FormRenderer.FormModel() {

                        @Override public int getWidth() { return 100; }
                        @Override public List getFields() { return new ArrayList(); }
                        @Override public String getLabel() { return "Form Requires Reload"; }
                        @Override public String getTitle() { return "Form Requires Reload"; }
                    });

                    setForm(this.form);
                }
            }

            // Both paths hand the renderer to FormDialog through setForm, whose onCreateView then
            // builds the view.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Only the model's class name is saved; the values the model holds and the dismiss
            // action are not.
            super.onSaveInstanceState(outState);
            if (this.form != null) {
                outState.putString("formClass", FormRenderer.getModel(this.form).getClass().getName());
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // super.onDismiss runs the registered dismiss callbacks first, committing the focused
            // field before dismissAction runs, so a refresh sees the committed value.
            super.onDismiss(dialog);
            if (this.dismissAction != null) {
                this.dismissAction.run();
            }
        }

        /**
         * This overload keeps this class's own reference, which onSaveInstanceState needs, in step
         * with FormDialog's private one.
         */
        public void setForm(FormRenderer formRenderer) {
            this.form = formRenderer;
            super.setForm((FormFactory)formRenderer);
        }

        private FormRenderer form;
        Runnable dismissAction;
    }

    /**
     * Width is in dp, with zero or less meaning no minimum; getLabel may return null, and
     * getFields lists Field objects.
     */
    public interface FormModel {

        public int getWidth();
        public List getFields();
        public String getLabel();
        public String getTitle();
    }

    private View rootView;
    private ScrollView scrollView;
    private Button button;
    private LinearLayout container;
    private Fragment fragment;
    private FormModel model;
    /**
     * Set while a text field has focus and cleared when it loses focus; both are null while no
     * text field is being edited.
     */
    protected View focusedView;
    protected View.OnFocusChangeListener focusListener;
}
