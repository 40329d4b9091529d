/*
 * Maps chart values to vertical pixel positions. updateLayout reduces the height by offset and
 * leftPadding and sets valueScale to the value range; toPixel then places larger values nearer the
 * top.
 */
package chart;

public class ChartScale {

private int height;
private int leftPadding;
private double maxValue;
private double minValue;
private int offset;
private double valueScale;

public int getOffset() {
	return this.offset;
}

public int getHeight() {
	return this.height;
}

public double getMaxValue() {
	return this.maxValue;
}

public double getMinValue() {
	return this.minValue;
}

public double getValueScale() {
	return this.valueScale;
}

public int getLeftPadding() {
	return this.leftPadding;
}

public int toPixel(double value) {
	// With min 10, max 30, height 200 and padding 5, a value of 20 maps to 200 - 100 + 5 = 105;
	// the maximum lands at 5 and the minimum at 205.
	double normalized = (value - this.getMinValue()) / (this.getValueScale());
	return this.getHeight() -
		(((int) (normalized * (this.getHeight())))) +
		this.leftPadding;
}

public void setOffset(int offset) {
	this.offset = offset;
}

public void setHeight(int height) {
	this.height = height;
}

public void setMaxValue(double value) {
	this.maxValue = value;
}

public void setMinValue(double value) {
	this.minValue = value;
}

public void setValueScale(double scale) {
	this.valueScale = scale;
}

public void setLeftPadding(int padding) {
	this.leftPadding = padding;
}

public boolean updateLayout() {
	// The height is reduced again on every call; when no height remains, the method returns false
	// and leaves valueScale unchanged.
	this.setHeight((this.getHeight()) - (this.getOffset()) - (this.getLeftPadding()));
	if ((this.getHeight()) <= 0) {
		return false;
	}
	this.setValueScale((this.getMaxValue()) - (this.getMinValue()));
	return true;
}

}
