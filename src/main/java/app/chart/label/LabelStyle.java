package app.chart.label;

/**
 * Style a highlight label may bring for its text; none yet (the hook returns null).
 */
public class LabelStyle {
}
