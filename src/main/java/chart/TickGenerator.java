/*
 * Produces value-axis ticks and their labels from a ChartScale. computeTicks reads the scale's
 * range and picks a thousands, millions or billions unit. It gets a round step from
 * computeTickStep and niceStep, then walks from a rounded minimum up to the maximum. formatValue
 * scales each tick by the same unit.
 */
package chart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TickGenerator {

/**
 * computeTickStep divides the height by this number, so the step before rounding is the value
 * spanned by this many pixels.
 */
private static int DEFAULT_TICK_COUNT = 40;
private static long BILLION = 1000L * 1000L * 1000L;
private static long MILLION = 1000L * 1000L;
private static long THOUSAND = 1000L;
private DecimalFormat axisFormat;
private double maxValue;
private double minValue;
private ChartScale scale;
private boolean includeZero;
private int tickCount;
private ArrayList ticks;
private double unitDivisor;
private String unitSuffix;

public TickGenerator() {
	super();
	this.setTickCount(TickGenerator.DEFAULT_TICK_COUNT);
	this.setTicks(new ArrayList(10));
	this.setIncludeZero(false);
}

public List computeTicks() {
	this.getTicks().clear();

	this.maxValue = this.scale.getMaxValue();
	this.minValue = this.scale.getMinValue();

	if ((this.maxValue) <= 0) {
		return this.ticks;
	}

	// Labels are shown in billions, millions or thousands depending on the maximum
	this.unitDivisor = 1;
	this.unitSuffix = "";
	if ((this.maxValue) > (TickGenerator.BILLION)) {
		this.unitDivisor = TickGenerator.BILLION;
		this.unitSuffix = "B";
	} else if ((this.maxValue) > (TickGenerator.MILLION)) {
		this.unitDivisor = TickGenerator.MILLION;
		this.unitSuffix = "M";
	} else if ((this.maxValue) > (TickGenerator.THOUSAND)) {
		this.unitDivisor = TickGenerator.THOUSAND;
		this.unitSuffix = "T";
	}

	this.setAxisFormat(new DecimalFormat());
	this.axisFormat.setMaximumFractionDigits(1);

	long step = this.computeTickStep();
	// With a unit divisor of 1, computeTickStep returns (int) 0.5 = 0, which becomes 1 here so the
	// loop below can advance.
	if (step == 0) {
		step = 1;
	}

	// The walk starts at the minimum rounded up by niceStep, not at a multiple of step. Zero is
	// added as an Integer, and only when includeZero is set; every other tick is added as a
	// Double.
	double value = this.niceStep(this.minValue);
	while (value <= (this.maxValue)) {
		if (value >= (this.minValue)) {
			if (value == 0) {
				if (this.includeZero) {
					this.ticks.add(new Integer(0));
				}
			} else {
				(this.ticks).add(new Double(value));
			}
		}
		value += step;
	}

	return this.ticks;
}

public DecimalFormat getAxisFormat() {
	return this.axisFormat;
}

public ArrayList getTicks() {
	return this.ticks;
}

public long computeTickStep() {
	// With max 2,500,000, min 0, height 400 and 40 slots, the raw step is 250,000. That is below
	// half the million divisor, so 500,000 is returned and the labels read 0.5M, 1M and so on.
	double temp = (this.maxValue - this.minValue);
	double interval = ((double) this.scale.getHeight()) / (this.tickCount);
	double value = (temp / interval);

	if (value < (this.unitDivisor / 2)) {
		return (int) (this.unitDivisor / 2);
	}

	return this.niceStep(value);
}

public String formatValue(double v) {
	// Returns an empty string until computeTicks has created the format.
	if (this.getAxisFormat() == null) {
		return "";
	}

	double value = v / (this.unitDivisor);
	String label = this.getAxisFormat().format(value);
	if (label == null || (this.unitSuffix) == null) {
		return "";
	}

	return String.format("%s%s", label, this.unitSuffix);
}

public long niceStep(double step) {
	// Scale the step down to at most 100, counting the powers of ten
	long mult = 1;
	// For example, 250,000 becomes 25 with a multiplier of 10,000 and comes back as 250,000. 3,700
	// becomes 37, is rounded up to 40 and comes back as 4,000.
	while (step > 100) {
		mult *= 10;
		step /= 10;
	}

	long value = (long) Math.ceil(step);
	// Values above 5 are rounded to a multiple of 5
	if (value > 5) {
		value = roundToFive(value);
	}
	// Convert back to correct multiple
	value *= mult;
	return value;
}

public long roundToFive(long x) {
	// Rounds up to the next multiple of 5. For 37, IEEEremainder gives 2, so 3 is added to reach
	// 40; for 43 it gives -2, which is subtracted to give 45. Multiples of 5 stay as they are.
	double value = x;
	double remainder = Math.IEEEremainder(value, 5.0);
	double rounded;
	if (remainder > 0) {
		rounded = value + (5 - remainder);
	} else {
		rounded = value - remainder;
	}
	return (long) rounded;
}

public void setIncludeZero(boolean value) {
	this.includeZero = value;
}

public void setScale(ChartScale value) {
	this.scale = value;
}

public void setAxisFormat(DecimalFormat format) {
	this.axisFormat = format;
}

public void setTicks(ArrayList value) {
	this.ticks = value;
}

public void setTickCount(int count) {
	this.tickCount = count;
}

}
