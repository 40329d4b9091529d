/*
 * Chooses evenly spaced price levels for horizontal grid lines. generateLines stores the price
 * range and scale, then computeStep turns the pixel spacing into a round step with the help of
 * powerOfTen. The lines are the multiples of that step that lie between the minimum and the
 * maximum.
 */
package chart;

import android.util.Log;

import app.chart.ui.DensityUtil;
import app.core.FrameRect;
import app.format.NumberFormats;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PriceLineCalculator {

private static double THRESHOLDS[] = { 1.25, 3.75, 6.25, 8.75 };
private double maxPrice;
private double minPrice;
private ArrayList lines;
private ChartScale scale;
private double step;
private int targetLineCount;
private DecimalFormat priceFormat;
private FrameRect settings;

public PriceLineCalculator() {
	super();
	// A target spacing of 15 dp converted to pixels; computeStep divides it by the scale height.
	this.setTargetLineCount((int) DensityUtil.dpToPx((float) 15));
}

public ArrayList getLines() {
	return this.lines;
}

public DecimalFormat getPriceFormat() {
	if ((this.priceFormat == null)) {
		this.priceFormat = NumberFormats.createDecimalFormat();
		this.priceFormat.setMaximumFractionDigits(2);
	}
	return this.priceFormat;
}

// Picks a round step of 1, 2, 2.5, 5 or 10 times a power of ten and returns the first line at or below the minimum.
public double computeStep() {
	double total = this.maxPrice - this.minPrice;
	if (Math.abs(total) == 0) {
		throw new RuntimeException("Cannot create price linesMin and max are equal");
	}

	// Gives the price covered by the target spacing. With 30 px, a height of 300 and a range of
	// 50, the step is 5, already within 1 to 10, so i is 0 and the step stays 5. A raw step of 0.3
	// gives i = 1, so 3 becomes 2.5 and the final step is 0.25.
	this.step = ((double) this.targetLineCount / (this.scale.getHeight())) * (total);
	int i = this.powerOfTen(this.step);
	this.step *= Math.pow(10, i);

	if (this.step < THRESHOLDS[0]) {
		this.step = 1;
	} else if (this.step < THRESHOLDS[1]) {
		this.step = (i == 0) ? 2 : 2.5;
	} else if (this.step < THRESHOLDS[2]) {
		this.step = 5;
	} else {
		this.step = 10;
	}

	this.step *= Math.pow(10, -i);
	double result = this.minPrice;
	// A negative minimum starts the lines at 0; generateLines only calls this with a positive
	// minimum.
	if (result < 0) {
		return 0;
	}
	return Math.floor(this.minPrice / this.step) * this.step;
}

/**
 * Returns the exponent e for which the value times 10^e lies between 1 and 10; for example 250
 * gives -2. Zero never gets there, so after 101 steps the method gives up and returns 0.
 */
public int powerOfTen(double normalizedPrice) {
	int maxdigits = 0;
	while ((normalizedPrice > 10) || (normalizedPrice < 1)) {
		if (normalizedPrice > 10) {
			normalizedPrice *= 0.1;
			maxdigits -= 1;
		} else {
			normalizedPrice *= 10;
			maxdigits += 1;
		}
		if ((maxdigits > 100) || (maxdigits < -100)) {
			String result = String.format("Something has gone wrong calculating power of ten to normalize! Bail. maxdigits:%d", maxdigits);
			Log.i("StdLog", result);
			return 0;
		}
	}
	return maxdigits;
}

public void setSettings(FrameRect rect) {
	this.settings = rect;
}

public void setScale(ChartScale scale) {
	this.scale = scale;
}

public void setLines(ArrayList lines) {
	this.lines = lines;
}

public void setMaxPrice(double price) {
	this.maxPrice = price;
}

public void setMinPrice(double price) {
	this.minPrice = price;
}

public void setTargetLineCount(int count) {
	this.targetLineCount = count;
}

public void generateLines(double max, double min, FrameRect rect, ChartScale scale) {
	this.setMaxPrice(max);
	this.setMinPrice(min);
	this.setSettings(rect);
	this.setScale(scale);
	this.setLines(new ArrayList(10));
	if ((this.minPrice) > 0.0 && (this.maxPrice) > (this.minPrice)) {
		double initial = this.computeStep();
		if ((this.step) > 0.0) {
			double price = initial;
			while (price <= (this.maxPrice)) {
				// More than 100 lines empties the list, so none are drawn. Normally, with min 102,
				// max 118 and step 5, the walk starts at 100 and keeps 105, 110 and 115.
				if ((this.lines.size()) > 100) {
					(this.lines).clear();
					break;
				}
				if (price >= (this.minPrice)) {
					(this.lines).add(new Double(price));
				}
				price += (this.step);
			}
		}
	}
}

}
