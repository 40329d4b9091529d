package app.chart.label;

/**
 * Paint a highlight label may bring for its text; none yet (the hook returns null).
 */
public class LabelPaint {
}
