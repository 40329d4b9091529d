/*
 * Supplies a one-field form for editing the Parabolic SAR multiplier. The field's value comes from
 * readDefaultValue, and edits go through applyValue, which stores the text and publishes
 * "chartOptionsNeedSetup" on the event bus.
 */
package app.chart.overlayeditor;

import app.core.EventBus;
import app.form.FormField;
import app.form.FormRenderer;

import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.ParabolicSarOverlayType;

import java.util.ArrayList;
import java.util.List;

public class ParabolicSarEditor implements FormRenderer.FormModel {
    @Override
    public int getWidth() {
        return 0;
    }

    public FormField.ChangeListener getApplyListener() {
        return (value, formRenderer) -> applyValue(value, formRenderer);
    }

    private static void applyValue(Object value, FormRenderer formRenderer) {
        // A null value is ignored, so the stored setting and the chart options stay as they were.
        if (value == null) {
            return;
        }

        ParabolicSarOverlayType.setMultiplierSetting(value.toString());
        EventBus.getInstance().publish("chartOptionsNeedSetup", null);
    }

    public FormField.ValueSupplier getValueSupplier() {
        return () -> readDefaultValue();
    }

    /**
     * Tries three sources in order and returns the first that parses: the stored setting, then the
     * type's default, then 0.02. For example, a stored "abc" with a default "0.02" yields 0.02
     * from the second step.
     */
    private static Object readDefaultValue() {
        String multiplierString = ParabolicSarOverlayType.getMultiplierSetting();
        try {
            return Double.parseDouble(multiplierString);
        } catch (NumberFormatException nfe) {
        }

        try {
            return Double.parseDouble(ParabolicSarOverlayType.getDefaultMultiplier());
        } catch (NumberFormatException nfe) {
        }

        return 0.02;
    }

    @Override
    public List getFields() {
        List result = new ArrayList();
        result.add(new FormField.FormFieldBuilder().withTitle("Multiplier")
                .withType(FormRenderer.Field.FieldType.text)
                .withValueSupplier(getValueSupplier())
                .withListener(getApplyListener())
                .build());

        return result;
    }

    @Override
    public String getLabel() {
        // Shows the raw stored string rather than the parsed number, so an unparsable setting
        // appears here as it was typed.
        return String.format("Edit (%s)", ParabolicSarOverlayType.getMultiplierSetting());
    }

    @Override
    public String getTitle() {
        return "Parabolic SAR";
    }
}
