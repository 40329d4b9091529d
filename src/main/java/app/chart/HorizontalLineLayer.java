/*
 * Draws one horizontal line across the full frame width, at the pixel that the scale set through
 * setLsc gives for a logical value. The constructor sets a fixed default colour and a width of 1.5
 * dp. Nothing is drawn while the logical position or the scale is unset.
 */
package app.chart;

import android.content.Context;

import app.chart.ui.DensityUtil;
import app.core.NumberUtils;
import app.core.PaintContext;
import app.util.ChartLayer;
import app.util.ColorUtils;
import chart.ChartScale;

public class HorizontalLineLayer extends ChartLayer {

	private float lineWidth;
	private ChartScale converter;
	private int color;

	public int getColor() {
		return color;
	}

	public Number getLineLogicalPosition() {
		return linePosition;
	}

	/**
	 * Value in the scale's units, not in pixels; null hides the line.
	 */
	private Number linePosition;

	public HorizontalLineLayer(Context context) {
		super(context);
		setColor(ColorUtils.argbFromDoubles(0.6313725490196078, 0.9176470588235294, 0.45098039215686275, 1.0));
		setLineWidth(DensityUtil.dpToPx(1.5f));
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setColor(int newColor) {
		this.color = newColor;
	}

	public void setLineLogicalPosition(Number position) {
		this.linePosition = position;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	@Override
	public void drawContent(PaintContext context) {
		if (getLineLogicalPosition() != null && getLsc() != null) {
			// A scale whose max value is 0 draws nothing, so the line stays hidden until the
			// scale's range has a nonzero max.
			if (getLsc().getMaxValue() != 0) {
				context.setStrokeWidth(getLineWidth());
				context.setStrokeColor(getColor());
				// The field converter is the same scale returned by getLsc, so the null check
				// above covers it.
				float pos = converter.toPixel(NumberUtils.toDouble(getLineLogicalPosition()));
				context.moveTo(0, pos);
				context.lineTo(getFrame().getSize().getWidth(), pos);
				context.strokePath();
			}
		}
	}

	public ChartScale getLsc() {
		return converter;
	}

	public void setLsc(ChartScale converter) {
		this.converter = converter;
	}

}
