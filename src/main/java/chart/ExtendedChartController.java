/*
 * Adds a stored StreamCallback overlay to ChartController; all chart behaviour is inherited
 * unchanged.
 */
package chart;

import app.data2.StreamCallback;

public class ExtendedChartController extends ChartController {

private StreamCallback overlay;

public ExtendedChartController() {
	super();
}

public StreamCallback getOverlay() {
	return this.overlay;
}

public void setOverlay(StreamCallback overlay) {
	this.overlay = overlay;
}

}
