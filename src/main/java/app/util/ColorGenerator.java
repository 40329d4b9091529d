/*
 * Produces successive colours by stepping the hue around the wheel and drawing brightness and
 * saturation from a seed. Each draw replaces the seed with its own output, so the sequence repeats
 * exactly and starts over after reset.
 */
package app.util;

import android.graphics.Color;

import java.util.Random;

public class ColorGenerator {
    private float hue;
    private float saturation;
    private float brightness;
    private float saturationMin;
    private float saturationRange;
    private float brightnessMin;
    private float brightnessRange;
    private int seed;
    private Random random;

    public ColorGenerator() {
        // reset runs first to set the seed and the starting colour; the defaults then bound
        // saturation to 0.25–0.75 and brightness to 0.5–1.0.
        reset();

        setSaturationMin(0.25f);
        setSaturationRange(0.5f);
        setBrightnessMin(0.5f);
        setBrightnessRange(0.5f);
    }

    public int toColor() {
        // Hue is kept as a fraction of a turn, so it is scaled to degrees here; alpha is fully
        // opaque.
        return Color.HSVToColor(255, new float[] { hue * 360, saturation, brightness });
    }

    public float getBrightnessMin() {
        return brightnessMin;
    }

    public float getBrightnessRange() {
        return brightnessRange;
    }

    public float getSaturationMin() {
        return saturationMin;
    }

    public float getSaturationRange() {
        return saturationRange;
    }

    public int getSeed() {
        return seed;
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // Dividing by 360 restores the fraction form that next and toColor expect.
        this.hue = hsv[0] / 360f;
        this.saturation = hsv[1];
        this.brightness = hsv[2];
    }

    public float pickBrightness() {
        // derive the next seed and map it into [min, min + range)
        random = new Random(getSeed());
        seed = Math.abs(random.nextInt());
        // For example, seed 1234567 gives 234567 / 1e6 = 0.234567; times range 0.5, plus min 0.5,
        // that is about 0.617.
        return seed % 1000000 / (float) 1e6 * getBrightnessRange() + getBrightnessMin();
    }

    /**
     * From reset's -0.04 the first step gives hue 0.13, about 47 degrees. Brightness is drawn
     * before saturation, so each call uses up two seeds in that order.
     */
    public int next() {
        // step the hue around the colour wheel
        hue = (float) (hue + 0.17) % 1.0f;
        brightness = pickBrightness();
        saturation = pickSaturation();
        return toColor();
    }

    public float pickSaturation() {
        random = new Random(getSeed());
        seed = Math.abs(random.nextInt());
        return seed % 1000000 / (float) 1e6 * getSaturationRange() + getSaturationMin();
    }

    public void reset() {
        setSeed(222);
        random = new Random(getSeed());
        hue = -0.04f;
        saturation = 0.8f;
        brightness = 0.8f;
    }

    public void setBrightnessMin(float brightnessMin) {
        this.brightnessMin = brightnessMin;
    }

    public void setBrightnessRange(float brightnessRange) {
        this.brightnessRange = brightnessRange;
    }

    public void setSaturationMin(float saturationMin) {
        this.saturationMin = saturationMin;
    }

    public void setSaturationRange(float saturationRange) {
        this.saturationRange = saturationRange;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }
}
