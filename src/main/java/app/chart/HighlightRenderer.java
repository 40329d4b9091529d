/*
 * Fills one rectangle per point, centred on the point's x and one pixel narrower than width,
 * running vertically between the stored position and the point's y.
 */
package app.chart;

import app.core.FrameRect;
import app.core.PaintContext;
import app.core.Point;

public class HighlightRenderer implements Renderer {

	private float position;
	private float width;
	
	public float getWidth() {
		return width;
	}

	@Override
	public void draw(Point point, PaintContext context) {
		// Ordering the two y values keeps the height non-negative: position 80 and y 30 give top
		// 30 and height 50.
		float dy1 = Math.min(getPosition(), point.getY());
		float dy2 = Math.max(getPosition(), point.getY());
		context.fillRect(new FrameRect(point.getX() - (getWidth() - 1) / 2, dy1, getWidth() - 1, dy2 - dy1));
	}

	@Override
	public void reset(PaintContext context) {
	}

	@Override
	public void clear(Point point, PaintContext context) {
		context.resetPath();
	}

	public float getPosition() {
		return position;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setPosition(float position) {
		this.position = position;
	}

}
