/*
 * Builds the field list for the "Chart Settings" form. Every switch reads its state from the
 * shared ChartOptionsDocument through a value supplier and changes it through a listener. The
 * fields come in this order: study switches, overlay switches, then three display switches. A
 * study gets a parameter sub-form right after its switch when it has parameters, and the PSAR
 * switch is followed by its editor. Only the first field of each group carries the group heading.
 */
package app.chart.overlayeditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.ChartOptionsDocument;
import app.form.FormField;
import app.form.FormRenderer;
import app.overlay.OverlayType;

import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BollingerBandsOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BookValueLineOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.EmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.ParabolicSarOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.SmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.TradeMarkersOverlayType;

/**
 * The chart settings form: a switch per study and overlay (each toggle is saved in the chart
 * options), edit buttons for the studies' parameters and the PSAR multiplier, and the display
 * options.
 */
public class OverlayEditor implements FormRenderer.FormModel {

    /**
     * The document is fetched on every call, so the suppliers and listeners use whatever instance
     * is current when they run.
     */
    private static ChartOptionsDocument doc() {
        return ChartOptionsDocument.getInstance();
    }

    /**
     * The listener ignores the value it is given and toggles the overlay in the document. The
     * switch state always comes back from hasOverlay.
     */
    private static FormField overlaySwitch(String heading, final OverlayType overlay) {
        return new FormField.FormFieldBuilder().withHeading(heading).withTitle(overlay.getTitle())
                .withType(FormRenderer.Field.FieldType.bool)
                .withValueSupplier(() -> doc().hasOverlay(overlay))
                .withListener((value, renderer) -> doc().toggleOverlay(overlay))
                .build();
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public List getFields() {
        List result = new ArrayList();
        String heading = "Studies";
        // Each study key must have an entry in getStudyTypes holding a "label" string and a "dict"
        // list. Without one, the lookup or the casts below throw.
        for (Object key : doc().getStudyKeys()) {
            final String name = (String) key;
            Map type = (Map) doc().getStudyTypes().get(name);
            result.add(new FormField.FormFieldBuilder().withHeading(heading).withTitle((String) type.get("label"))
                    .withType(FormRenderer.Field.FieldType.bool)
                    .withValueSupplier(() -> doc().hasStudy(name))
                    .withListener((value, renderer) -> doc().toggleStudyByName(name))
                    .build());
            // Clearing the heading after the first study means only that switch shows "Studies".
            heading = null;
            // An empty "dict" means the study has no parameters, so it gets no editor sub-form.
            if (!((List) type.get("dict")).isEmpty()) {
                result.add(new FormField.FormFieldBuilder().withType(FormRenderer.Field.FieldType.form)
                        .withValue(new StudyPropertyEditor(name)).build());
            }
        }
        heading = "Overlays";
        for (Object period : SmaOverlayType.getPeriods()) {
            SmaOverlayType sma = new SmaOverlayType();
            sma.setPeriod((Integer) period);
            result.add(overlaySwitch(heading, sma));
            heading = null;
        }
        // EMA switches reuse the SMA period list, so both overlays offer the same periods. If that
        // list is empty, no field carries the "Overlays" heading.
        for (Object period : SmaOverlayType.getPeriods()) {
            EmaOverlayType ema = new EmaOverlayType();
            ema.setPeriod((Integer) period);
            result.add(overlaySwitch(null, ema));
        }
        result.add(overlaySwitch(null, new BollingerBandsOverlayType()));
        result.add(overlaySwitch(null, new ParabolicSarOverlayType()));
        // The PSAR multiplier editor sits directly under the PSAR switch.
        result.add(new FormField.FormFieldBuilder().withType(FormRenderer.Field.FieldType.form)
                .withValue(new ParabolicSarEditor()).build());
        result.add(overlaySwitch(null, new BookValueLineOverlayType()));
        result.add(overlaySwitch(null, new TradeMarkersOverlayType()));

        // "Display" heads only this first display switch; the next two follow without a heading.
        result.add(new FormField.FormFieldBuilder().withHeading("Display").withTitle("Volume with price")
                .withType(FormRenderer.Field.FieldType.bool)
                .withValueSupplier(() -> doc().isCombineVolumeAndPrice())
                .withListener((value, renderer) -> doc().updateCombineVolumeAndPrice((Boolean) value))
                .build());
        result.add(new FormField.FormFieldBuilder().withTitle("News")
                .withType(FormRenderer.Field.FieldType.bool)
                .withValueSupplier(() -> doc().isDisplayNews())
                .withListener((value, renderer) -> doc().updateDisplayNews((Boolean) value))
                .build());
        result.add(new FormField.FormFieldBuilder().withTitle("Compact price info")
                .withType(FormRenderer.Field.FieldType.bool)
                .withValueSupplier(() -> doc().isCompactPriceInfo())
                .withListener((value, renderer) -> doc().updateCompactPriceInfo((Boolean) value))
                .build());
        return result;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Chart Settings";
    }
}
