package app.chart;

/**
 * Colour of a legend swatch; ChartLabel draws no swatch when it is -1.
 */
public interface ColorItem
{
    int getColor();
}
