package com.fennevel.ixrora

/**
 * How much each tile of the group heatmap shows: one value (Simple) or all three (Detailed).
 * Stored under "symGroupHeatmap.viewMode" as "simple"/"detailed".
 */
enum class HeatmapViewMode {
    Simple,
    Detailed
}

/**
 * Whether the group heatmap puts every symbol in one block (Single) or gainers and losers in two
 * (GainLoss). Stored under "symGroupHeatmap.groupingMode" as "single"/"gainloss".
 */
enum class HeatmapGroupingMode {
    Single,
    GainLoss
}

/**
 * Set once the heatmap has been shown, so later compositions skip the appearance animation.
 */
object ProcessingFlag {
    @Volatile
    var value: Boolean = false
}
