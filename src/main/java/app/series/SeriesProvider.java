package app.series;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.json.JsonSerializer;
import json.Jsonable;

/**
 * One study (rsi, macd, ...): its type, label, parameter descriptions (dictList, keyed by
 * "key") and current parameter values (settings). Saved in the chart options as its settings
 * plus "type".
 */
public class SeriesProvider implements Jsonable {
    private String type;
    private String label;
    private List dictKeys = new ArrayList();
    private List dictList = new ArrayList();
    private HashMap settings = new HashMap();
    private SeriesFactory factory;

    public String getKey() {
        return type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDictKeys(List dictKeys) {
        this.dictKeys = dictKeys;
    }

    public void setDictList(List dictList) {
        this.dictList = dictList;
    }

    public void setSettings(HashMap settings) {
        this.settings = settings;
    }

    public void setFactory(SeriesFactory factory) {
        this.factory = factory;
    }

    public SeriesFactory getChartFactory() {
        return factory;
    }

    public Map getParams() {
        return settings;
    }

    public List getPropertyKeys() {
        return dictKeys;
    }

    public Map getPropertyValues() {
        return settings;
    }

    /** The parameter description whose "key" is key, or null. */
    public Map getPropertyDescriptor(String key) {
        for (Object o : dictList) {
            Map m = (Map) o;
            if (key.equals(m.get("key"))) {
                return m;
            }
        }
        return null;
    }

    /** A copy of this study with one parameter changed. */
    public SeriesProvider withValue(String value, String key) {
        SeriesProvider sp = new SeriesProvider();
        sp.setType(type);
        sp.setLabel(label);
        sp.setDictKeys(dictKeys);
        sp.setDictList(dictList);
        sp.setFactory(factory);
        HashMap s = new HashMap(settings);
        s.put(key, value);
        sp.setSettings(s);
        return sp;
    }

    @Override
    public String toJson() {
        HashMap m = new HashMap(settings);
        m.put("type", type);
        return JsonSerializer.serialize(m);
    }
}
