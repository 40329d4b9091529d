/*
 * Paints soft shadows from one base color at three alpha levels: 68, 20 and 0. drawCornerShadow
 * fills a pie slice with a radial gradient, and drawEdgeShadow fills a rectangle with a vertical
 * linear gradient. Each is drawn through the given matrix inside a save/restore pair. Both methods
 * change the RectF passed in. The gradient color and stop arrays are static, shared by every
 * instance and rewritten on each call.
 */
package app.ui.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

/**
 * A class for painting shadows on paths.
 *
 * <p>Use {@link #drawCornerShadow(Canvas, Matrix, RectF, int, float, float)}
 * or {@link #drawEdgeShadow(Canvas, Matrix, RectF, int)} to cast shadows from the corner or edge
 * of a path, respectively.
 *
 */
public class ShadowPainter {

  private final Path shadowPath;
  private Paint clearPaint;
  private final Paint fillPaint;
  private final Paint cornerPaint;
  private final Paint edgePaint;

  private static final int[] linearColors = new int[3];
  private static final float[] linearStops = new float[]{0f, .5f, 1f};
  private static final int[] radialColors = new int[4];
  /**
   * Entries 1 and 2 are overwritten by each drawCornerShadow call.
   */
  private static final float[] radialStops = new float[]{0f, 0f, .5f, 1f};

  private int mediumShadowColor;
  private int lightShadowColor;
  private int transparentColor;

  public ShadowPainter() {
    this(Color.BLACK);
  }

  public ShadowPainter(int color) {
    shadowPath = new Path();
    clearPaint = new Paint();

    fillPaint = new Paint();

    setBaseColor(color);

    clearPaint.setColor(Color.TRANSPARENT);

    cornerPaint = new Paint(Paint.DITHER_FLAG);
    cornerPaint.setStyle(Paint.Style.FILL);

    edgePaint = new Paint(cornerPaint);
  }

  public void drawCornerShadow(Canvas canvas, Matrix matrix, RectF bounds, int radius, float startAngle, float endAngle) {
    // A negative sweep reverses the gradient and skips both the path clip and the growing of
    // bounds.
    boolean eraseRequired = endAngle < 0;
    Path shadowPath = this.shadowPath;

    if (eraseRequired) {
      radialColors[0] = 0;
      radialColors[1] = transparentColor;
      radialColors[2] = lightShadowColor;
      radialColors[3] = mediumShadowColor;
    } else {
      shadowPath.rewind();
      shadowPath.moveTo(bounds.centerX(), bounds.centerY());
      shadowPath.arcTo(bounds, startAngle, endAngle);
      shadowPath.close();

      // Grows bounds by radius on each side, so the ring beyond the original arc holds the shadow.
      float inset = -radius;
      bounds.inset(inset, inset);

      radialColors[0] = 0;
      radialColors[1] = mediumShadowColor;
      radialColors[2] = lightShadowColor;
      radialColors[3] = transparentColor;
    }

    float radiusF = bounds.width()/2f;
    // Returns before canvas.save when the bounds have no width, so nothing is drawn.
    if (radiusF <= 0f) {
      return;
    }

    // Example: radius 4 and a grown width of 20 give radiusF 10, offset 0.6 and stops 0, 0.6, 0.8,
    // 1.
    float offset = 1f-(radius/radiusF);
    radialStops[1] = offset;
    radialStops[2] = offset+((1f-offset)/2f);
    RadialGradient shader = new RadialGradient(bounds.centerX(), bounds.centerY(), radiusF, radialColors, radialStops, Shader.TileMode.CLAMP);

    cornerPaint.setShader(shader);

    canvas.save();
    canvas.concat(matrix);
    canvas.scale(1f, bounds.height()/bounds.width());
    if (!eraseRequired) {
      // Clips out the original wedge, so shadow is painted only outside it.
      canvas.clipPath(shadowPath, Region.Op.DIFFERENCE);
      canvas.drawPath(shadowPath, clearPaint);
    }

    canvas.drawArc(bounds, startAngle, endAngle, true, cornerPaint);
    canvas.restore();
  }

  public void drawEdgeShadow(Canvas canvas, Matrix matrix, RectF bounds, int radius) {
    // The top moves up by radius and the bottom stays; for example, top 10, bottom 20, radius 5
    // become 5 to 20, fading from transparent at the top to medium at the bottom.
    bounds.bottom += radius;
    bounds.offset(0f, -radius);

    linearColors[0] = transparentColor;
    linearColors[1] = lightShadowColor;
    linearColors[2] = mediumShadowColor;
    LinearGradient shader = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, linearColors, linearStops, Shader.TileMode.CLAMP);

    edgePaint.setShader(shader);

    canvas.save();
    canvas.concat(matrix);
    canvas.drawRect(bounds, edgePaint);
    canvas.restore();
  }

  public Paint getFillPaint() {
    return fillPaint;
  }

  public void setBaseColor(int color) {
    // setAlphaComponent keeps the RGB and sets alpha out of 255; fillPaint must exist before this
    // runs, as the constructor's order ensures.
    mediumShadowColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 68);
    lightShadowColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 20);
    transparentColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 0);

    fillPaint.setColor(mediumShadowColor);
  }
}
