/*
 * Holds a horizontal zoom factor and pan offset, plus scaledValue, the zoom multiplied by
 * ChartMath's density scale. scaledValue is refreshed only by reset, setClampedScale and
 * updateScaledValue, so a plain setScale must be followed by updateScaledValue.
 */
package app.chart;

public class ChartScale
{
    private float scale;
    private float scaledValue;
    private float offset;
    private float baseRatio;

    private static float minScale = 0.125f;

    public ChartScale()
    {
        setBaseRatio(0.35f / 20);

        reset();
    }

    public void updateScaledValue()
    {
        float scale = ChartMath.getDensityScale() * getScale();

        setScaledValue(scale);
    }

    public float getScale()
    {
        return scale;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public float getOffset()
    {
        return offset;
    }

    public void setOffset(float offset)
    {
        this.offset = offset;
    }

    public float getScaledValue()
    {
        return scaledValue;
    }

    public void reset()
    {
        setScale(1);
        setOffset(0);

        updateScaledValue();
    }

    public void setScaledValue(float scaledValue)
    {
        this.scaledValue = scaledValue;
    }

    public void setBaseRatio(float baseRatio)
    {
        this.baseRatio = baseRatio;
    }

    public void applyOffset(float value)
    {
        setOffset(value);
    }

    public void setClampedScale(float value)
    {
        // Zero is ignored, and anything below 0.125, negatives included, becomes 0.125; e.g. 0.05
        // with density scale 2 gives scale 0.125 and scaledValue 0.25.
        if(value != 0)
        {
            if(value < minScale)
            {
                value = minScale;
            }

            setScale(value);

            updateScaledValue();
        }
    }
}
