/*
 * Static helpers that turn a spacing and an available length into item counts, offsets and
 * positions, plus a scale chosen once from screen density.
 */
package app.chart;

import app.chart.ui.DensityUtil;

public abstract class ChartMath {
    private static float densityScale;

    static {
        // Uses the pixel value of one dp: above 2.75 gives 13, above 1.75 gives 7, and anything
        // else gives 4.
        float density = DensityUtil.dpToPx(1.0f);
        if (((double) density) > 2.75d) {
            densityScale = 13.0f;
        } else if (density > 1.75f) {
            densityScale = 7.0f;
        } else {
            densityScale = 4.0f;
        }
    }

    public static int computeCount(float availableLength, float spacing, float closedRange) {
        // For example, length 200, spacing 50 and closedRange 1 give (200+50)/50 = 5, plus 1 makes
        // 6.
        return ((int) ((availableLength + (closedRange * spacing)) / spacing)) + 1;
    }

    public static float computeOffset(float lowerBound, float upperBound, float availableLength, float spacing) {
        return ((upperBound - lowerBound) + (spacing * availableLength)) / availableLength;
    }

    public static int computeOffsetIndex(float lowerBound, float upperBound, float availableLength, float spacing) {
        // The cast truncates toward zero, so an offset of 2.5 gives index 2.
        return (int) computeOffset(lowerBound, upperBound, availableLength, spacing);
    }

    public static float computeStartPosition(float maxValue, float spacing, int index, float interpolation) {
        // For example, max 500, spacing 50, index 0 and interpolation 0 give 450; the center adds
        // 25 for 475.
        return (maxValue - (index + 1) * spacing) + (spacing * interpolation);
    }

    public static float computeCenterPosition(float maxValue, float spacing, int index, float interpolation) {
        return computeStartPosition(maxValue, spacing, index, interpolation) + (spacing / 2.0f);
    }

    public static float getDensityScale() {
        return densityScale;
    }

    public static float getDefaultSpacing() {
        return 50.0f;
    }

}
