package app.format

import kotlin.math.abs

/**
 * Percent formatting with a configurable threshold.
 */
object PercentFormatter {
    /**
     * Formats percent-like values with a sign prefix.
     *
     * If [value] is below [threshold], uses [belowThresholdFormat]; otherwise uses a number-only
     * format like `+123%`.
     */
    fun formatSignedPercent(
        value: Double,
        threshold: Int = 1000,
        belowThresholdFormat: String = "%+.3g%%",
    ): String {
        // abs makes negative values switch formats too; e.g. 12.345 gives "+12.3%", while 12345.6
        // gives "+12346%".
        return if (abs(value) < threshold) {
            // format uses the default locale, so the decimal separator may be a comma.
            belowThresholdFormat.format(value)
        } else {
            "%+.0f%%".format(value)
        }
    }

    /**
     * Formats values as a percent.
     *
     * If [value] is below [threshold], uses [belowThresholdFormat]; otherwise uses a number-only
     * format like `123%`.
     */
    fun formatPercent(
        value: Double,
        threshold: Int = 1000,
        belowThresholdFormat: String = "%.3g%%",
    ): String {
        // Same threshold rule as the signed variant, but without forcing a plus sign.
        return if (abs(value) < threshold) {
            belowThresholdFormat.format(value)
        } else {
            "%.0f%%".format(value)
        }
    }
}
