/*
 * Field implementation whose title, hint, heading, type and value are set through the chained
 * FormFieldBuilder. The value shown in the form is the stored value or, when that is null,
 * whatever the ValueSupplier returns. An edit either goes to a ChangeListener or is stored as the
 * new value.
 */
package app.form;

import app.form.FormRenderer.Field;

public class FormField implements Field {

    public interface ValueSupplier {
        Object get();
    }

    public interface ChangeListener {
        void onChange(Object newValue, FormRenderer formRenderer);
    }

    /**
     * Each with-method sets one property on the same instance, so build returns the already-filled
     * field, and calling build twice gives the same object.
     */
    public static class FormFieldBuilder {
        private FormField field = new FormField();

        public FormField build() {
            return field;
        }

        public FormField.FormFieldBuilder withValueSupplier(ValueSupplier valueSupplier) {
            field.setValueSupplier(valueSupplier);
            return this;
        }

        public FormField.FormFieldBuilder withHeading(String heading) {
            field.setHeading(heading);
            return this;
        }

        public FormField.FormFieldBuilder withHint(String hint) {
            field.setHint(hint);
            return this;
        }

        public FormField.FormFieldBuilder withListener(ChangeListener listener) {
            field.setListener(listener);
            return this;
        }

        public FormField.FormFieldBuilder withTitle(String title) {
            field.setTitle(title);
            return this;
        }

        public FormField.FormFieldBuilder withType(FieldType type) {
            field.setType(type);
            return this;
        }

        public FormField.FormFieldBuilder withValue(Object value) {
            field.setValue(value);
            return this;
        }
    }

    @Override
    public String getHeading() {
        return heading;
    }

    @Override
    public String getHint() {
        return hint;
    }

    @Override
    public void commit(Object newValue, FormRenderer formRenderer) {
        ChangeListener ourListener = listener;
        if (ourListener != null) {
            ourListener.onChange(newValue, formRenderer);
        } else {
            value = newValue;
        }
    }

    public void setValueSupplier(ValueSupplier valueSupplier) {
        this.valueSupplier = valueSupplier;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Field.FieldType getType() {
        return type;
    }

    @Override
    public Object getValue() {
        Object value = this.value;
        if (value != null) {
            return value;
        } else {
            return valueSupplier.get();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(Field.FieldType type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    private String title;
    private String hint;
    private String heading;
    private Field.FieldType type;
    private ChangeListener listener;
    private ValueSupplier valueSupplier;
    private Object value;

}
