/*
 * Holds an exchange's name and code, treats the code "^" as marking an index, and supplies a flag
 * image for the code, sized in pixels.
 */
package app.feed

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.chart.ui.DensityUtil

class Exchange constructor(val exchangeName: String, val exchangeCode: String) {

    fun isIndex(): Boolean {
        return "^" == exchangeCode
    }

    fun getLogo(): Drawable? {
        val flagSet = FlagDictionary.getInstance()
        val drawable = flagSet?.getFlag(exchangeCode)
        // Only bitmap drawables get bounds, which are the bitmap's dimensions converted from dp to
        // pixels; any other drawable is returned as it is.
        if (drawable is BitmapDrawable) {
            val bmap = drawable.bitmap
            drawable.setBounds(0, 0, DensityUtil.dpToPx(bmap.width.toFloat()).toInt(), DensityUtil.dpToPx(bmap.height.toFloat()).toInt())
        }
        return drawable
    }


    companion object {
        fun create(name: String, code: String): Exchange {
            return Exchange(name, code)
        }
    }
}
