package shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import u4.k_2;

/**
 * Describes the shape of a view: a treatment and a size for each corner and a treatment for each
 * edge.
 */
public class ShapeAppearanceModel {

  /** A corner size of 50% of the dimension it is used with. */
  public static final CornerSize HALF_SIZE = new RelativeCornerSize(.5f);

  /** Corner treatment used on the top left corner. */
  @NonNull CornerTreatment topLeftCorner;

  /** Corner treatment used on the top right corner. */
  @NonNull CornerTreatment topRightCorner;

  /** Corner treatment used on the bottom right corner. */
  @NonNull CornerTreatment bottomRightCorner;

  /** Corner treatment used on the bottom left corner. */
  @NonNull CornerTreatment bottomLeftCorner;

  /** The top left corner's {@link CornerSize}. */
  @NonNull CornerSize topLeftSize;

  /** The top right corner's {@link CornerSize}. */
  @NonNull CornerSize topRightSize;

  /** The bottom right corner's {@link CornerSize}. */
  @NonNull CornerSize bottomRightSize;

  /** The bottom left corner's {@link CornerSize}. */
  @NonNull CornerSize bottomLeftSize;

  /** The top {@link EdgeTreatment}. */
  @NonNull EdgeTreatment topEdge;

  /** The right {@link EdgeTreatment}. */
  @NonNull EdgeTreatment rightEdge;

  /** The bottom {@link EdgeTreatment}. */
  @NonNull EdgeTreatment bottomEdge;

  /** The left {@link EdgeTreatment}. */
  @NonNull EdgeTreatment leftEdge;

  /** Interface to transform a corner's size. */
  public interface CornerSizeTransformer {

    /** Given a {@code cornerSize} return a transformed corner size. */
    @NonNull
    CornerSize transform(@NonNull CornerSize cornerSize);
  }

  /**
   * Mutable holder for the twelve corner and edge parts. build() copies the current references
   * into a new model, so later setter calls never change a model already built.
   */
  public static final class Builder {

    @NonNull private CornerTreatment topLeftCorner;

    @NonNull private CornerTreatment topRightCorner;

    @NonNull private CornerTreatment bottomRightCorner;

    @NonNull private CornerTreatment bottomLeftCorner;

    @NonNull private CornerSize topLeftSize;

    @NonNull private CornerSize topRightSize;

    @NonNull private CornerSize bottomRightSize;

    @NonNull private CornerSize bottomLeftSize;

    @NonNull private EdgeTreatment topEdge;

    @NonNull private EdgeTreatment rightEdge;

    @NonNull private EdgeTreatment bottomEdge;

    @NonNull private EdgeTreatment leftEdge;

    /**
     * Starts from the same defaults as the no-argument model constructor: default treatments,
     * zero-pixel absolute corner sizes and default edges.
     */
    public Builder() {
      topLeftCorner = ShapeFactory.createDefaultCornerTreatment();
      topRightCorner = ShapeFactory.createDefaultCornerTreatment();
      bottomRightCorner = ShapeFactory.createDefaultCornerTreatment();
      bottomLeftCorner = ShapeFactory.createDefaultCornerTreatment();
      topLeftSize = new AbsoluteCornerSize(0);
      topRightSize = new AbsoluteCornerSize(0);
      bottomRightSize = new AbsoluteCornerSize(0);
      bottomLeftSize = new AbsoluteCornerSize(0);
      topEdge = ShapeFactory.createDefaultEdgeTreatment();
      rightEdge = ShapeFactory.createDefaultEdgeTreatment();
      bottomEdge = ShapeFactory.createDefaultEdgeTreatment();
      leftEdge = ShapeFactory.createDefaultEdgeTreatment();
    }

    /**
     * Copies references only, so the builder and other share the same treatment and size objects.
     */
    public Builder(@NonNull ShapeAppearanceModel other) {
      topLeftCorner = other.topLeftCorner;
      topRightCorner = other.topRightCorner;
      bottomRightCorner = other.bottomRightCorner;
      bottomLeftCorner = other.bottomLeftCorner;
      topLeftSize = other.topLeftSize;
      topRightSize = other.topRightSize;
      bottomRightSize = other.bottomRightSize;
      bottomLeftSize = other.bottomLeftSize;
      topEdge = other.topEdge;
      rightEdge = other.rightEdge;
      bottomEdge = other.bottomEdge;
      leftEdge = other.leftEdge;
    }

    /**
     * The treatment is set before the size because setTopLeftCorner(CornerTreatment) may overwrite
     * the size with one taken from the treatment. Setting the size last makes cornerSize win.
     */
    @NonNull
    public Builder setTopLeftCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
      return setTopLeftCorner(ShapeFactory.createCornerTreatment(cornerFamily)).setTopLeftSize(cornerSize);
    }

    @NonNull
    public Builder setTopRightCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
      return setTopRightCorner(ShapeFactory.createCornerTreatment(cornerFamily))
          .setTopRightSize(cornerSize);
    }

    @NonNull
    public Builder setBottomRightCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
      return setBottomRightCorner(ShapeFactory.createCornerTreatment(cornerFamily))
          .setBottomRightSize(cornerSize);
    }

    @NonNull
    public Builder setBottomLeftCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
      return setBottomLeftCorner(ShapeFactory.createCornerTreatment(cornerFamily))
          .setBottomLeftSize(cornerSize);
    }

    /** Sets the size of all corners. */
    @NonNull
    public Builder setAllCornerSizes(@NonNull CornerSize cornerSize) {
      return setTopLeftSize(cornerSize)
          .setTopRightSize(cornerSize)
          .setBottomRightSize(cornerSize)
          .setBottomLeftSize(cornerSize);
    }

    /** Sets the size of all corners. */
    @NonNull
    public Builder setAllCornerSizes(float size) {
      // Each corner gets its own AbsoluteCornerSize holding the same value.
      return setTopLeftSize(size).setTopRightSize(size).setBottomRightSize(size).setBottomLeftSize(size);
    }

    /**
     * Besides the treatment, this also adopts the size of a RoundedCornerTreatment or
     * CutCornerTreatment, replacing any size set earlier. Other treatment types leave the current
     * size as it is.
     */
    @NonNull
    public Builder setTopLeftCorner(@NonNull CornerTreatment topLeftCornerTreatment) {
      topLeftCorner = topLeftCornerTreatment;
      // -1 is the "no size" marker from getTreatmentSize. A treatment whose own size field is
      // exactly -1 is handled the same way.
      float size = getTreatmentSize(topLeftCornerTreatment);
      if (size != -1.0f) {
        setTopLeftSize(size);
      }
      return this;
    }

    @NonNull
    public Builder setTopLeftSize(@NonNull CornerSize topLeftSize) {
      this.topLeftSize = topLeftSize;
      return this;
    }

    /** Sets the top left corner using {@code absoluteSize} as the corner size. */
    @NonNull
    public Builder setTopLeftSize(float absoluteSize) {
      topLeftSize = new AbsoluteCornerSize(absoluteSize);
      return this;
    }

    /**
     * Same size-adopting rule as setTopLeftCorner(CornerTreatment).
     */
    @NonNull
    public Builder setTopRightCorner(@NonNull CornerTreatment topRightCornerTreatment) {
      topRightCorner = topRightCornerTreatment;
      float size = getTreatmentSize(topRightCornerTreatment);
      if (size != -1.0f) {
        setTopRightSize(size);
      }
      return this;
    }

    @NonNull
    public Builder setTopRightSize(@NonNull CornerSize topRightSize) {
      this.topRightSize = topRightSize;
      return this;
    }

    /** Sets the top right corner using {@code absoluteSize} as the corner size. */
    @NonNull
    public Builder setTopRightSize(float absoluteSize) {
      topRightSize = new AbsoluteCornerSize(absoluteSize);
      return this;
    }

    /**
     * Same size-adopting rule as setTopLeftCorner(CornerTreatment).
     */
    @NonNull
    public Builder setBottomRightCorner(@NonNull CornerTreatment bottomRightCornerTreatment) {
      bottomRightCorner = bottomRightCornerTreatment;
      float size = getTreatmentSize(bottomRightCornerTreatment);
      if (size != -1.0f) {
        setBottomRightSize(size);
      }
      return this;
    }

    @NonNull
    public Builder setBottomRightSize(@NonNull CornerSize bottomRightSize) {
      this.bottomRightSize = bottomRightSize;
      return this;
    }

    /** Sets the bottom right corner using {@code absoluteSize} as the corner size. */
    @NonNull
    public Builder setBottomRightSize(float absoluteSize) {
      bottomRightSize = new AbsoluteCornerSize(absoluteSize);
      return this;
    }

    /**
     * Same size-adopting rule as setTopLeftCorner(CornerTreatment).
     */
    @NonNull
    public Builder setBottomLeftCorner(@NonNull CornerTreatment bottomLeftCornerTreatment) {
      bottomLeftCorner = bottomLeftCornerTreatment;
      float size = getTreatmentSize(bottomLeftCornerTreatment);
      if (size != -1.0f) {
        setBottomLeftSize(size);
      }
      return this;
    }

    @NonNull
    public Builder setBottomLeftSize(@NonNull CornerSize bottomLeftSize) {
      this.bottomLeftSize = bottomLeftSize;
      return this;
    }

    /** Sets the bottom left corner using {@code absoluteSize} as the corner size. */
    @NonNull
    public Builder setBottomLeftSize(float absoluteSize) {
      bottomLeftSize = new AbsoluteCornerSize(absoluteSize);
      return this;
    }

    // Reads the corner size from the corner treatment, or -1 if it has none.
    private static float getTreatmentSize(@NonNull CornerTreatment cornerTreatment) {
      // instanceof also matches subclasses, so their size is adopted too.
      if (cornerTreatment instanceof RoundedCornerTreatment) {
        return ((RoundedCornerTreatment) cornerTreatment).size;
      } else if (cornerTreatment instanceof CutCornerTreatment) {
        return ((CutCornerTreatment) cornerTreatment).size;
      }
      return -1.0f;
    }

    @NonNull
    public ShapeAppearanceModel build() {
      return new ShapeAppearanceModel(this);
    }
  }

  public static @NonNull Builder builder() {
    return new Builder();
  }

  /**
   * Reads a style, and optionally an overlay, with a default corner size of 0 px.
   */
  public static @NonNull Builder builder(
      @NonNull Context context,
      @StyleRes int shapeAppearanceResId,
      @StyleRes int shapeAppearanceOverlayResId) {
    return builder(context, shapeAppearanceResId, shapeAppearanceOverlayResId, 0);
  }

  @NonNull
  private static Builder builder(
      @NonNull Context context,
      @StyleRes int shapeAppearanceResId,
      @StyleRes int shapeAppearanceOverlayResId,
      int defaultValue) {
    return builder(
        context, shapeAppearanceResId, shapeAppearanceOverlayResId, new AbsoluteCornerSize(defaultValue));
  }

  @NonNull
  private static Builder builder(
      @NonNull Context context,
      @StyleRes int shapeAppearanceResId,
      @StyleRes int shapeAppearanceOverlayResId,
      @NonNull CornerSize defaultCornerSize) {
    // An overlay id of 0 means no overlay, and the base style is read directly.
    if (shapeAppearanceOverlayResId != 0) {
      // Use the base style as theme and read the attributes from the overlay.
      context = new ContextThemeWrapper(context, shapeAppearanceResId);
      shapeAppearanceResId = shapeAppearanceOverlayResId;
    }
    TypedArray a =
        context.obtainStyledAttributes(shapeAppearanceResId, k_2.M3);
    try {
      // Each corner's family falls back to the shared family, which defaults to 0. Each corner's
      // size falls back to the shared size, which falls back to defaultCornerSize.
      int fallbackCornerFamily = a.getInt(k_2.N3, 0);
      int topLeftCornerFamily = a.getInt(k_2.Q3, fallbackCornerFamily);
      int topRightCornerFamily = a.getInt(k_2.R3, fallbackCornerFamily);
      int bottomRightCornerFamily = a.getInt(k_2.P3, fallbackCornerFamily);
      int bottomLeftCornerFamily = a.getInt(k_2.O3, fallbackCornerFamily);
      CornerSize cornerSize = cornerSizeFromAttribute(a, k_2.S3, defaultCornerSize);
      CornerSize topLeftCornerSize = cornerSizeFromAttribute(a, k_2.V3, cornerSize);
      CornerSize topRightCornerSize = cornerSizeFromAttribute(a, k_2.W3, cornerSize);
      CornerSize bottomRightCornerSize = cornerSizeFromAttribute(a, k_2.U3, cornerSize);
      CornerSize bottomLeftCornerSize = cornerSizeFromAttribute(a, k_2.T3, cornerSize);
      // The per-corner setters set the treatment first, so the sizes read from the style are what
      // end up in the builder.
      return new Builder()
          .setTopLeftCorner(topLeftCornerFamily, topLeftCornerSize)
          .setTopRightCorner(topRightCornerFamily, topRightCornerSize)
          .setBottomRightCorner(bottomRightCornerFamily, bottomRightCornerSize)
          .setBottomLeftCorner(bottomLeftCornerFamily, bottomLeftCornerSize);
    } finally {
      // Recycling in finally returns the TypedArray even when reading an attribute throws.
      a.recycle();
    }
  }

  public static @NonNull Builder builder(
      @NonNull Context context, AttributeSet attributeSet, int attr, int defaultRef) {
    return builder(context, attributeSet, attr, defaultRef, 0);
  }

  public static @NonNull Builder builder(
    @NonNull Context context, AttributeSet attributeSet, int attr, int defaultRef, int size) {
    return builder(context, attributeSet, attr, defaultRef, new AbsoluteCornerSize(size));
  }

  /**
   * Resolves the shape style and overlay references from attrs, defStyleAttr and defStyleRes, then
   * reads them like a plain style. Ids that are not found become 0.
   */
  public static @NonNull Builder builder(
      @NonNull Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      CornerSize defaultCornerSize) {
    TypedArray a =
        context.obtainStyledAttributes(
            attrs, k_2.W2, defStyleAttr, defStyleRes);
    int shapeAppearanceResId = a.getResourceId(k_2.X2, 0);
    int shapeAppearanceOverlayResId = a.getResourceId(k_2.Y2, 0);
    // Only the two int ids are needed afterwards, so the array is released before the second read.
    a.recycle();
    return builder(context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
  }

  @NonNull
  private static CornerSize cornerSizeFromAttribute(
      @NonNull TypedArray a, int index, @NonNull CornerSize defaultValue) {
    // peekValue gives null for an attribute the style does not set.
    TypedValue value = a.peekValue(index);
    if (value == null) {
      return defaultValue;
    }
    if (value.type == TypedValue.TYPE_DIMENSION) {
      // Dimensions become a fixed pixel count. For example, 8dp at a density of 2.0 gives 16 px.
      return new AbsoluteCornerSize(
          TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
    } else if (value.type == TypedValue.TYPE_FRACTION) {
      // Fractions become a relative size. For example, "50%" gives 0.5.
      return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
    }
    // Any other value type falls back to the default.
    return defaultValue;
  }

  /** Returns the edge treatment for the bottom edge. */
  @NonNull
  public EdgeTreatment getBottomEdge() {
    return bottomEdge;
  }

  /** Returns the corner treatment for the bottom left corner. */
  @NonNull
  public CornerTreatment getBottomLeftCorner() {
    return bottomLeftCorner;
  }

  /** Returns the size of the bottom left corner. */
  @NonNull
  public CornerSize getBottomLeftSize() {
    return bottomLeftSize;
  }

  /** Returns the corner treatment for the bottom right corner. */
  @NonNull
  public CornerTreatment getBottomRightCorner() {
    return bottomRightCorner;
  }

  /** Returns the size of the bottom right corner. */
  @NonNull
  public CornerSize getBottomRightSize() {
    return bottomRightSize;
  }

  /** Returns the edge treatment for the left edge. */
  @NonNull
  public EdgeTreatment getLeftEdge() {
    return leftEdge;
  }

  /** Returns the edge treatment for the right edge. */
  @NonNull
  public EdgeTreatment getRightEdge() {
    return rightEdge;
  }

  /** Returns the edge treatment for the top edge. */
  @NonNull
  public EdgeTreatment getTopEdge() {
    return topEdge;
  }

  /** Returns the corner treatment for the top left corner. */
  @NonNull
  public CornerTreatment getTopLeftCorner() {
    return topLeftCorner;
  }

  /** Returns the size of the top left corner. */
  @NonNull
  public CornerSize getTopLeftSize() {
    return topLeftSize;
  }

  /** Returns the corner treatment for the top right corner. */
  @NonNull
  public CornerTreatment getTopRightCorner() {
    return topRightCorner;
  }

  /** Returns the size of the top right corner. */
  @NonNull
  public CornerSize getTopRightSize() {
    return topRightSize;
  }

  /**
   * Returns true if the shape is a rounded rectangle: all edges use the plain edge treatment, all
   * corners have the same size and all corners are rounded.
   */
  public boolean isRoundRect(@NonNull final RectF bounds) {
    // Exact class comparison, so any EdgeTreatment subclass makes this false.
    boolean isEachEdgeEqual =
        leftEdge.getClass().equals(EdgeTreatment.class)
            && rightEdge.getClass().equals(EdgeTreatment.class)
            && topEdge.getClass().equals(EdgeTreatment.class)
            && bottomEdge.getClass().equals(EdgeTreatment.class);

    // Sizes are compared after resolving them against bounds, so different CornerSize kinds count
    // as equal when they resolve to the same float.
    float reactCornerSize = topLeftSize.getCornerSize(bounds);
    boolean areReactsSameSize =
        topRightSize.getCornerSize(bounds) == reactCornerSize
            && bottomLeftSize.getCornerSize(bounds) == reactCornerSize
            && bottomRightSize.getCornerSize(bounds) == reactCornerSize;

    // Unlike the edge check, instanceof also accepts subclasses of RoundedCornerTreatment.
    boolean areCornersRounded =
        topRightCorner instanceof RoundedCornerTreatment
            && topLeftCorner instanceof RoundedCornerTreatment
            && bottomRightCorner instanceof RoundedCornerTreatment
            && bottomLeftCorner instanceof RoundedCornerTreatment;

    return isEachEdgeEqual && areReactsSameSize && areCornersRounded;
  }

  /**
   * The returned builder shares this model's treatment and size objects.
   */
  public @NonNull Builder toBuilder() {
    return new Builder(this);
  }

  /** Returns a copy with all corners set to the given size. */
  @NonNull
  public ShapeAppearanceModel withCornerSize(float cornerSize) {
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /** Returns a copy with all corners set to the given size. */
  @NonNull
  public ShapeAppearanceModel withCornerSize(@NonNull CornerSize cornerSize) {
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /** Returns a copy with each corner size passed through the transformer. */
  @NonNull
  public ShapeAppearanceModel transformCornerSizes(CornerSizeTransformer transformer) {
    // Only the four sizes are replaced; treatments and edges are carried over. A null transformer
    // throws NullPointerException.
    return toBuilder()
        .setTopLeftSize(transformer.transform(getTopLeftSize()))
        .setTopRightSize(transformer.transform(getTopRightSize()))
        .setBottomLeftSize(transformer.transform(getBottomLeftSize()))
        .setBottomRightSize(transformer.transform(getBottomRightSize()))
        .build();
  }

  /**
   * Takes the builder's references as they are at build time.
   */
  private ShapeAppearanceModel(@NonNull Builder builder) {
    topLeftCorner = builder.topLeftCorner;
    topRightCorner = builder.topRightCorner;
    bottomRightCorner = builder.bottomRightCorner;
    bottomLeftCorner = builder.bottomLeftCorner;
    topLeftSize = builder.topLeftSize;
    topRightSize = builder.topRightSize;
    bottomRightSize = builder.bottomRightSize;
    bottomLeftSize = builder.bottomLeftSize;
    topEdge = builder.topEdge;
    rightEdge = builder.rightEdge;
    bottomEdge = builder.bottomEdge;
    leftEdge = builder.leftEdge;
  }

  /** Creates a model with default treatments and zero-sized corners. */
  public ShapeAppearanceModel() {
    topLeftCorner = ShapeFactory.createDefaultCornerTreatment();
    topRightCorner = ShapeFactory.createDefaultCornerTreatment();
    bottomRightCorner = ShapeFactory.createDefaultCornerTreatment();
    bottomLeftCorner = ShapeFactory.createDefaultCornerTreatment();
    topLeftSize = new AbsoluteCornerSize(0);
    topRightSize = new AbsoluteCornerSize(0);
    bottomRightSize = new AbsoluteCornerSize(0);
    bottomLeftSize = new AbsoluteCornerSize(0);
    topEdge = ShapeFactory.createDefaultEdgeTreatment();
    rightEdge = ShapeFactory.createDefaultEdgeTreatment();
    bottomEdge = ShapeFactory.createDefaultEdgeTreatment();
    leftEdge = ShapeFactory.createDefaultEdgeTreatment();
  }
}
