package app.chart;

/**
 * GridLines fills its values in setScale; the other methods read them.
 */
public interface ValueAxis
{
    public int getCount();
    public void setScale(float value);
    public String labelAt(int index);
    public float getPosition(int index, float max);
}
