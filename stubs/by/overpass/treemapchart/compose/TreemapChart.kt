// Stand-in for the treemap composable of the treemap chart library (by.overpass.treemapchart, not
// on Maven Central): lays out each node's children as squarified rectangles whose areas follow
// the values given for them, and draws every node through the caller's content.
package by.overpass.treemapchart.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import by.overpass.treemapchart.core.tree.Tree
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Calls [content] for the root with a groupContent that lays out and draws a node's children in
 * the space the content gives it.
 */
@Composable
fun <T> TreemapChart(
    data: Tree<T>,
    evaluateItem: (T) -> Double,
    modifier: Modifier = Modifier,
    content: @Composable (node: Tree.Node<T>, groupContent: @Composable (Tree.Node<T>) -> Unit) -> Unit,
) {
    Box(modifier) {
        content(data.root) { node -> TreemapLevel(node, evaluateItem, content) }
    }
}

@Composable
private fun <T> TreemapLevel(
    node: Tree.Node<T>,
    evaluateItem: (T) -> Double,
    content: @Composable (node: Tree.Node<T>, groupContent: @Composable (Tree.Node<T>) -> Unit) -> Unit,
) {
    val children = node.children.toList()
    Layout(
        content = {
            children.forEach { child ->
                Box {
                    content(child) { n -> TreemapLevel(n, evaluateItem, content) }
                }
            }
        },
        modifier = Modifier.fillMaxSize()
    ) { measurables, constraints ->
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else 0
        val height = if (constraints.hasBoundedHeight) constraints.maxHeight else 0
        val rects = squarify(children.map { abs(evaluateItem(it.data)) }, Rect(0f, 0f, width.toFloat(), height.toFloat()))
        val placeables = measurables.mapIndexed { i, measurable ->
            val r = rects[i]
            val w = max(0, r.right.roundToInt() - r.left.roundToInt())
            val h = max(0, r.bottom.roundToInt() - r.top.roundToInt())
            measurable.measure(Constraints.fixed(w, h))
        }
        layout(width, height) {
            placeables.forEachIndexed { i, placeable ->
                placeable.place(rects[i].left.roundToInt(), rects[i].top.roundToInt())
            }
        }
    }
}

/**
 * Squarified layout: values largest first fill rows along the shorter side of the free space, and
 * a row is closed when one more value would make its worst aspect ratio worse. The rectangles come
 * back in the order of [values]; a zero value gets an empty rectangle.
 */
internal fun squarify(values: List<Double>, bounds: Rect): List<Rect> {
    val result = MutableList(values.size) { Rect(bounds.left, bounds.top, bounds.left, bounds.top) }
    val total = values.sum()
    if (total <= 0.0 || bounds.width <= 0f || bounds.height <= 0f) {
        return result
    }
    val scale = bounds.width * bounds.height / total
    val areas = values.map { it * scale }
    val order = values.indices.filter { values[it] > 0.0 }.sortedByDescending { values[it] }
    var free = bounds
    val row = ArrayList<Int>()
    var i = 0
    while (i < order.size) {
        val side = min(free.width, free.height).toDouble()
        val next = order[i]
        if (row.isEmpty() || worstRatio(row.map { areas[it] } + areas[next], side) <= worstRatio(row.map { areas[it] }, side)) {
            row.add(next)
            i++
        } else {
            free = layoutRow(row, areas, free, result)
            row.clear()
        }
    }
    if (row.isNotEmpty()) {
        layoutRow(row, areas, free, result)
    }
    return result
}

private fun worstRatio(rowAreas: List<Double>, side: Double): Double {
    val sum = rowAreas.sum()
    val largest = rowAreas.max()
    val smallest = rowAreas.min()
    if (sum <= 0.0 || smallest <= 0.0 || side <= 0.0) {
        return Double.MAX_VALUE
    }
    return max(side * side * largest / (sum * sum), sum * sum / (side * side * smallest))
}

/**
 * Places the row along the shorter side of [free] and returns the space left beside it.
 */
private fun layoutRow(row: List<Int>, areas: List<Double>, free: Rect, result: MutableList<Rect>): Rect {
    val sum = row.sumOf { areas[it] }
    if (free.width <= 0f || free.height <= 0f) {
        // Rounding can use up the space before the last row; its rectangles stay empty.
        return free
    }
    if (free.width >= free.height) {
        // A column at the left edge.
        val thickness = (sum / free.height).toFloat()
        var y = free.top
        for (index in row) {
            val h = (areas[index] / thickness).toFloat()
            result[index] = Rect(free.left, y, free.left + thickness, y + h)
            y += h
        }
        return Rect(free.left + thickness, free.top, free.right, free.bottom)
    } else {
        // A row along the top edge.
        val thickness = (sum / free.width).toFloat()
        var x = free.left
        for (index in row) {
            val w = (areas[index] / thickness).toFloat()
            result[index] = Rect(x, free.top, x + w, free.top + thickness)
            x += w
        }
        return Rect(free.left, free.top + thickness, free.right, free.bottom)
    }
}
