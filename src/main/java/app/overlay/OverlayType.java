/*
 * Stores only the type string and the color itself and leaves everything else to subclasses. Each
 * non-abstract method from loadSettings on just forwards to one abstract method. A subclass
 * therefore implements the abstract names, and callers may use either name.
 */
package app.overlay;

import java.util.Map;

import app.chart.ColorItem;
import app.chart.LabelItem;
import app.core.Layer;
import app.feed.ChartSource;
import app.json.JsonSerializer;
import chart.ChartScale;
import json.Jsonable;

/**
 * A line or marker set drawn over the price pane (SMA, EMA, Bollinger bands, ...). Saved in the
 * chart options as its toMap() under getKey(); shown in the price legend by title and color.
 */
public abstract class OverlayType implements LabelItem, ColorItem, Jsonable {
    private String type;
    private int color;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String getText() {
        return getTitle();
    }

    @Override
    public String toJson() {
        // Serializes whatever toMap returns; when that is a Map, JsonSerializer writes it as a
        // JSON object.
        return JsonSerializer.serialize(toMap());
    }

    public abstract String getTitle();

    public abstract String getKey();

    public abstract Object toMap();

    public abstract void loadFromDict(Map m);

    public abstract boolean isValid();

    public abstract Layer getLayer();

    public abstract void attachSource(ChartSource src);

    public abstract void setScale(ChartScale scale);

    public abstract void onRefresh();

    public abstract void refreshLayer();

    public abstract void reset();

    public void loadSettings(Map m) {
        loadFromDict(m);
    }

    public void setChartController(ChartSource src) {
        attachSource(src);
    }

    public void setPriceConverter(ChartScale scale) {
        setScale(scale);
    }

    public void refresh() {
        onRefresh();
    }

    public void updateLayout() {
        refreshLayer();
    }

    public void dispose() {
        // Does no teardown of its own: disposing an overlay is exactly a reset.
        reset();
    }
}
