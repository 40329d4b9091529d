/*
 * Builds an editable form for one named study, with one field per property key that the study
 * reports. Each field's type comes from the descriptor's "type" through typeMap, and its title
 * from "label". Its value comes from the values map, which getFields fills from the study's
 * current property values. On a change, the new text goes into values, and updateProperty then
 * replaces the study in ChartOptionsDocument with the result of withValue, saves the options and
 * writes the value to AppProperties under the descriptor's propKey. getLabel and getTitle look the
 * study up again in the document on every call.
 */
package app.chart.overlayeditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.AppProperties;

import app.data.ChartOptionsDocument;

import app.series.SeriesProvider;

import app.form.FormField;
import app.form.FormRenderer;

public class StudyPropertyEditor implements FormRenderer.FormModel {
    private String studyName;
    /**
     * Maps property key to current value. getFields fills it, the field listeners overwrite it,
     * and the value suppliers read it.
     */
    private HashMap values;
    /**
     * Maps a descriptor "type" string to a form field type. A type missing from this map yields a
     * null field type.
     */
    private HashMap typeMap;

    public StudyPropertyEditor(String studyName) {
        this.studyName = studyName;
        this.values = new HashMap();
        this.typeMap = new HashMap();
        this.typeMap.put("float", FormRenderer.Field.FieldType.decimal);
        this.typeMap.put("integer", FormRenderer.Field.FieldType.integer);
        this.typeMap.put("unsigned", FormRenderer.Field.FieldType.unsigned);
        this.typeMap.put("unsignedfloat", FormRenderer.Field.FieldType.unsignedDecimal);
    }

    @Override
    public int getWidth() {
        return 0;
    }

    private HashMap getValueMap() {
        return values;
    }

    /**
     * The property is written to AppProperties even when no study with this name is found. In that
     * case the document is left untouched and nothing is saved.
     */
    public void updateProperty(String studyName, String key, String newValue, String propKey) {
        SeriesProvider study = ChartOptionsDocument.getInstance().findStudyByName(studyName);

        if (study != null) {
            // The old study is removed before the updated one is added, so the document does not
            // hold both.
            ChartOptionsDocument.getInstance().removeStudy(study);
            ChartOptionsDocument.getInstance().addStudy(study.withValue(newValue, key));
            ChartOptionsDocument.getInstance().saveOptions();
        }

        AppProperties.setString(propKey, newValue);
    }

    @Override
    public List getFields() {
        List result = new ArrayList();
        new HashMap();

        // getOrCreateStudy is used so that fields can be built for a study that is not yet in the
        // document.
        SeriesProvider study = ChartOptionsDocument.getInstance().getOrCreateStudy(studyName);
        List keys = study.getPropertyKeys();
        for (String key : (List<String>) keys) {
            final Map map = study.getPropertyDescriptor(key);

            final String type = (String) map.get("type");
            final String sectionTitle = (String) map.get("label");
            final String propKey = (String) map.get("propKey");
            // Takes a fresh snapshot of the study's value each time the fields are built,
            // replacing whatever values held for this key.
            this.values.put(key, study.getPropertyValues().get(key));
            FormRenderer.Field.FieldType fieldType = (FormRenderer.Field.FieldType) this.typeMap.get(type);
            result.add(new FormField.FormFieldBuilder().withTitle(sectionTitle)
                    .withType(fieldType)
                    .withValueSupplier(new FormField.ValueSupplier() {
                        @Override
                        public Object get() {
                            // Reads the map when called rather than capturing the value, so the
                            // field shows later edits.
                            return getValues(StudyPropertyEditor.this).get(key);
                        }
                    }).withListener(new FormField.ChangeListener() {
                        @Override
                        public void onChange(Object newValue, FormRenderer formRenderer) {
                            if (newValue == null) {
                                return;
                            }

                            // The value is stored as its string form because updateProperty casts
                            // the map entry to String on the next line.
                            getValues(StudyPropertyEditor.this).put(key, newValue.toString());
                            // getValueMapOf returns the same map as getValues, so this passes on
                            // the string that was just stored.
                            updateProperty(getStudyName(StudyPropertyEditor.this), key, (String) getValueMapOf(StudyPropertyEditor.this).get(key), propKey);
                        }
                    })
                    .build());
        }


        return result;
    }

    static HashMap getValues(StudyPropertyEditor editor) {
        return editor.values;
    }

    static String getStudyName(StudyPropertyEditor editor) {
        return editor.studyName;
    }

    static HashMap getValueMapOf(StudyPropertyEditor editor) {
        return editor.getValueMap();
    }

    @Override
    public String getLabel() {
        // Joins the study's values in key order, for example "Edit (14, 3)". A null value leaves
        // an empty slot, for example "Edit (14, )".
        StringBuilder result = new StringBuilder("Edit (");

        SeriesProvider study = ChartOptionsDocument.getInstance().getOrCreateStudy(studyName);
        List keys = study.getPropertyKeys();

        boolean first = true;
        for (String key : (List<String>) keys) {
            if (!first) {
                result.append(", ");
            }

            first = false;

            Object obj = study.getPropertyValues().get(key);
            if (obj != null) {
                result.append(obj.toString());
            }
        }
        result.append(")");

        return result.toString();
    }

    @Override
    public String getTitle() {
        // Returns an empty title when the study name has no registered type.
        Map map = (Map) ChartOptionsDocument.getInstance().getStudyTypes().get(studyName);
        return map != null ? (String) map.get("label") : "";
    }
}
