package app.chart;

/**
 * Legend row text; ChartLabel skips elements whose getText returns null.
 */
public interface LabelItem
{
    public String getText();
}
