package app.ui.autosize

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the text in a Material Text but paints it only once a layout reports no horizontal
 * overflow. Each overflowing layout shrinks modStyle by 5%, and because modStyle is state, that
 * causes another layout with the smaller style. This repeats until the text fits or the fontSize
 * floor is reached.
 */
@Composable
fun AutoResizedText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.body1,
    color: Color = style.color,
    fontSize: TextUnit = 10.sp
) {
    // Keyed on style and text, so a new string or style starts again from the full incoming size
    // rather than from the last shrunk size.
    var modStyle by remember(style, text) { mutableStateOf(style) }
    // Not keyed, so this flag keeps its value across text and style changes; only the onTextLayout
    // branches below change it.
    var readyToDraw by remember { mutableStateOf(false) }
    // Stands in when the style has no font size, so the comparison and the scaling below work on a
    // concrete sp value taken from the current theme's body1.
    val defaultFontSize = MaterialTheme.typography.body1.fontSize

    Text(
        text,
        modifier.drawWithContent {
            // The Text is still measured and still takes its space while hidden; only painting is
            // skipped.
            if (readyToDraw) {
                drawContent()
            }
        },
        color = color,
        onTextLayout = { textLayoutResult ->
            if (textLayoutResult.didOverflowWidth) {
                if (modStyle.fontSize.isUnspecified) {
                    modStyle = modStyle.copy(fontSize = defaultFontSize)
                }
                // Example with a 16.sp style and the 10.sp default floor: successive overflowing
                // layouts give 16, 15.2, 14.44, and so on down to about 10.08. The next step,
                // about 9.58, is clamped to exactly 10.sp.
                if (modStyle.fontSize > fontSize) {
                    val newFontSize = modStyle.fontSize * 0.95f
                    modStyle = modStyle.copy(
                        fontSize = if (newFontSize < fontSize) fontSize else newFontSize
                    )
                } else {
                    // At the floor and still too wide, the text is hidden, and modStyle is left as
                    // it is, so no further layout is requested.
                    readyToDraw = false
                }
            }
            else {
                // Any layout that fits horizontally, including the first one at full size, makes
                // the text visible; vertical overflow is not checked here.
                readyToDraw = true
            }
        },
        style = modStyle
    )
}


/**
 * Measures a single line with the TextMeasurer inside the layout modifier, shrinks the style until
 * its width fits, and sizes the Canvas to the scaled box. It collapses to 1x1 when hidden. The
 * draw block then paints the real text with drawText using the style chosen during layout.
 */
@Composable
fun AutoResizingCanvasText(
    text: String,
    fallBackText: String = "A",
    textMeasurer: TextMeasurer,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.body1,
    color: Color = style.color,
    fontSize: TextUnit = 10.sp,
    maxHeightFraction: Float = 0f
) {
    // These are plain locals rather than state: the layout lambda writes them and the draw lambda
    // reads them, because both capture the same variables.
    var scaledFactor = 1f
    var scaledStyle = style
    var scaledFontSize = style.fontSize
    var readyToDraw = false
    val overflow = TextOverflow.Visible

    Canvas(
        modifier = modifier.layout { measurable, constraints ->
            // hide if the constraints are too small to show any text
            val hide = constraints.maxWidth < Dp(25f).toPx() || constraints.maxHeight < Dp(10f).toPx()
            val childConstraints = if (!hide) {
                // measure the fallback text repeated to the text's length, if one is given
                val measuredText = if (fallBackText.isNullOrEmpty()) text else fallBackText.repeat(text.length)
                // Measured at the unscaled style as one unwrapped line to get its natural width.
                // With fallback "A" and text "hello", "AAAAA" is measured, so the width depends
                // only on the text's length and not on its glyphs.
                val result = textMeasurer.measure(
                    AnnotatedString(measuredText),
                    style,
                    overflow = overflow,
                    softWrap = false,
                    maxLines = 1,
                    layoutDirection = layoutDirection
                )
                val factor: Float
                if (result.size.width > constraints.maxWidth) {
                    // Example: a natural width of 400 px with maxWidth 300 gives factor 0.75, and
                    // the loop's first pass measures at 0.75 times the original font size.
                    factor = constraints.maxWidth.toFloat() / result.size.width
                    scaledFactor = factor
                    // shrink the font step by step until the text fits, at most 10 times
                    var scaledResult = result
                    var i = 0
                    // The first pass always runs, because the width was already too large.
                    // scaledFactor drops 5% after each measurement, so scaledStyle holds the last
                    // size actually measured. After ten tries, the last style is kept even if it
                    // is still too wide.
                    while (i < 10 && scaledResult.size.width > constraints.maxWidth) {
                        scaledFontSize = style.fontSize * scaledFactor
                        scaledStyle = style.copy(fontSize = scaledFontSize)
                        Log.i("AutoResizedText", "AutoResizingCanvasText: $i $scaledFontSize ${scaledResult.size.width}")
                        scaledResult = textMeasurer.measure(
                            AnnotatedString(measuredText),
                            scaledStyle,
                            overflow = overflow,
                            softWrap = false,
                            maxLines = 1,
                            layoutDirection = layoutDirection
                        )
                        scaledFactor *= 0.95f
                        i++
                    }
                } else {
                    factor = 1f
                    scaledFactor = 1f
                    scaledStyle = style
                    scaledFontSize = style.fontSize
                }
                // The box comes from the full-size measurement times the first proportional
                // factor, not from the loop's final result. For example, 400x50 px at 0.75 gives
                // 300x37.5, which becomes fixed 301x38 px.
                val width = result.size.width * factor
                val height = result.size.height * factor
                Log.i("AutoResizedText", "AutoResizingCanvasText: finalWidth: $text $width $height")
                // The text is shown only if the scaled height also fits; otherwise the Canvas is
                // measured at 1x1.
                readyToDraw = height <= constraints.maxHeight
                if (readyToDraw) Constraints.fixed(width.toInt() + 1, height.toInt() + 1) else Constraints.fixed(1, 1)
            } else {
                readyToDraw = false
                Constraints.fixed(1, 1)
            }
            // Fixed constraints force the Canvas to exactly the computed size, and it is placed at
            // the origin.
            val placeholder = measurable.measure(childConstraints)
            layout(placeholder.width, placeholder.height) {
                placeholder.place(0, 0)
            }
        }) {
            // hide the text if the scaled font size is below the minimum
            if (scaledFontSize >= fontSize && readyToDraw) {
                // Draws the real text, not the fallback, from the Canvas's top-left corner using
                // the scaled style and the caller's color.
                drawText(
                    textMeasurer,
                    text,
                    style = scaledStyle.copy(color = color), overflow = overflow, maxLines = 1
                )
            }
        }
}

/**
 * Measures the natural size once per text and style change on Dispatchers.Default and keeps the
 * result in state. Layout then derives a single proportional scale factor from that result without
 * measuring again. Until the first result arrives, the Canvas is 1x1 and draws nothing.
 */
@Composable
fun AutoResizingCanvasTextBackgroundMeasure(
    text: String,
    fallBackText: String = "A",
    textMeasurer: TextMeasurer,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.body1,
    color: Color = style.color,
    fontSize: TextUnit = 10.sp,
    maxHeightFraction: Float = 0f
) {
    val scope = rememberCoroutineScope()
    // Held in state so that assigning the background result invalidates both layout and draw.
    var layoutResult: TextLayoutResult? by remember { mutableStateOf(null) }
    var readyToDraw = false
    var scaledFactor = 1f
    var scaledStyle = style
    var scaledFontSize = style.fontSize

    // Only text and style are keys, so changing only fallBackText or textMeasurer keeps the
    // previous measurement.
    LaunchedEffect(text, style) {
        launch {
            // measure off the main thread
            val result = withContext(Dispatchers.Default) {
                textMeasurer.measure(
                    if (fallBackText.isNullOrEmpty()) text else fallBackText.repeat(text.length),
                    style
                )
            }
            // Assigned after withContext returns, back on the effect's dispatcher rather than on
            // Dispatchers.Default.
            layoutResult = result
        }
    }

    Canvas(
        modifier = modifier.layout { measurable, constraints ->
            val result = layoutResult
            // Null until the first background measurement completes.
            if (result == null) {
                val placeholder = measurable.measure(Constraints.fixed(1, 1))
                layout(placeholder.width, placeholder.height) {
                    placeholder.place(0, 0)
                }
            }
            // hide if the constraints are too narrow to show any text
            else if (constraints.maxWidth < Dp(25f).toPx()) {
                readyToDraw = false
                val placeholder = measurable.measure(Constraints.fixed(1, 1))
                layout(placeholder.width, placeholder.height) {
                    placeholder.place(0, 0)
                }
            } else {
                val width = result.size.width
                // if that is too big, downsize using the factor
                if (width > constraints.maxWidth) {
                    // Example: a natural width of 200 px with maxWidth 150 gives 0.75, so a 16.sp
                    // style becomes 12.sp.
                    scaledFactor = constraints.maxWidth.toFloat() / width
                    scaledFontSize = style.fontSize * scaledFactor
                    scaledStyle = style.copy(fontSize = scaledFontSize)
                } else {
                    scaledFactor = 1f
                    scaledFontSize = style.fontSize
                    scaledStyle = style
                }
                val downSizedHeight = result.size.height * scaledFactor
                readyToDraw = downSizedHeight <= constraints.maxHeight
                // Width gets 5 extra px and height is truncated. For example, 200x40 at 0.75
                // becomes fixed 155x30 px.
                val placeholder = measurable.measure(if (!readyToDraw) Constraints.fixed(1, 1) else Constraints.fixed((width * scaledFactor + 5).toInt(), (result.size.height * scaledFactor).toInt()))
                // adjust the layout to the new size
                layout(placeholder.width, placeholder.height) {
                    placeholder.place(0, 0)
                }
            }
        }) {
        // hide the text if the scaled font size is below the minimum
        if (layoutResult != null) {
            // Uses the same floor and fit check as AutoResizingCanvasText, applied to the
            // single-step scaled size.
            if (scaledFontSize >= fontSize && readyToDraw) {
                drawText(
                    textMeasurer,
                    text,
                    style = scaledStyle.copy(color = color), overflow = TextOverflow.Visible, maxLines = 1
                )
            }
        }
    }
}


/**
 * Like AutoResizedText, but it reacts to overflow in either direction and computes the new size in
 * one proportional step from the layout ratios. An optional height cap from size.height times
 * maxHeightFraction can tighten the allowed height.
 */
@Composable
fun AutoResizingText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.body1,
    color: Color = style.color,
    fontSize: TextUnit = 10.sp,
    size: IntSize = IntSize.Zero,
    maxHeightFraction: Float = 0f
) {
    var modStyle by remember(style, text) { mutableStateOf(style) }
    var readyToDraw by remember { mutableStateOf(false) }
    val defaultFontSize = MaterialTheme.typography.body1.fontSize
    Text(
        text,
        modifier
            .onGloballyPositioned {
                Log.i("AutoResizedText", "AutoResizingText: onGloballyPositioned")
            }
            .drawWithContent {
                if (readyToDraw) {
                    drawContent()
                }
            },
        color = color,
        onTextLayout = { textLayoutResult ->
            if (textLayoutResult.didOverflowHeight || textLayoutResult.didOverflowWidth) {
                if (modStyle.fontSize.isUnspecified) {
                    modStyle = modStyle.copy(fontSize = defaultFontSize)
                }
                val width = textLayoutResult.multiParagraph.width
                val height = textLayoutResult.multiParagraph.height
                // if max height percentage set, then use it
                var maxHeight = textLayoutResult.size.height
                val maxWidth = textLayoutResult.size.width
                // The cap applies only when both size and fraction are set and the result is
                // positive and smaller than the layout height. For example, a height of 200 with
                // fraction 0.25 caps maxHeight at 50.
                if (size != IntSize.Zero && maxHeightFraction != 0f) {
                    val sizeByGivenFraction = (size.height * maxHeightFraction).toInt()
                    if (sizeByGivenFraction > 0 && sizeByGivenFraction < maxHeight) {
                        maxHeight = sizeByGivenFraction
                    }
                }
                // Dividing the Int extent by a Float gives a Float ratio.
                val widthRatio = maxWidth / width
                val heightRatio = maxHeight / height
                // either downsize on height or width
                val newFontRatio = if (heightRatio > 0f) min(heightRatio, widthRatio) else widthRatio
                val newSize = modStyle.fontSize * newFontRatio
                // do not draw if text is too small
                if (newSize < fontSize) {
                    readyToDraw = false
                } else {
                    modStyle = modStyle.copy(fontSize = newSize)
                }
            } else {
                readyToDraw = true
            }
        },
        style = modStyle
    )
}

/**
 * Wraps a Text in a Box and records its layout result and on-screen size in state. A
 * LaunchedEffect keyed on both compares the laid-out width with that size and scales the font
 * proportionally. Below the floor it drops the Text from composition instead.
 */
@Composable
fun AutoResizingText2(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.body1,
    color: Color = style.color,
    fontSize: TextUnit = 10.sp
) {
    var modStyle by remember(style, text) { mutableStateOf(style) }
    // The Text's own size as reported after each positioning.
    var toPlace by remember { mutableStateOf(IntSize(0, 0)) }
    var layoutResult: TextLayoutResult? by remember { mutableStateOf(null) }
    // Once this is false, the Text leaves composition and the effect's guard stops further
    // resizing; nothing in this function sets it back.
    var shouldBeDrawed by remember { mutableStateOf(true) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (shouldBeDrawed) {
            Text(
                text,
                Modifier
                    .onGloballyPositioned {
                        toPlace = it.size
                    },
                color = color,
                textAlign = TextAlign.Start,
                onTextLayout = { result -> layoutResult = result },
                style = modStyle
            )
        }
        val density = LocalDensity.current
        // The effect restarts whenever the layout result, size or text changes. Each new modStyle
        // produces a fresh layout, which sets layoutResult and runs the check again.
        LaunchedEffect(layoutResult, toPlace, text) {
            val result = layoutResult
            if (result != null && result.size.width > 0 && toPlace.width > 0 && shouldBeDrawed) {
                val width = result.multiParagraph.width
                val maxWidth = toPlace.width.toFloat()
                // scale down only if necessary
                if (maxWidth >= width) {
                    shouldBeDrawed = true
                } else {
                    // Example: a laid-out width of 300 with a reported width of 240 gives a ratio
                    // of 0.8, so 15.sp becomes 12.sp.
                    val newSize = modStyle.fontSize * (maxWidth / width)
                    // disappear if not readable anymore
                    if (newSize < fontSize) {
                        shouldBeDrawed = false
                    } else {
                        modStyle = modStyle.copy(fontSize = newSize)
                    }
                }
            }
        }
    }
}
