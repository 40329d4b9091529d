/*
 * Adapts the fragment's percentColor into a plain Float-to-Color function.
 */
package com.fennevel.ixrora

import androidx.compose.ui.graphics.Color

/* Reference to the fragment's total-gain color provider. */
class GainColorProvider(private val fragment: IxroRaFragment) : (Float) -> Color {

        fun gainColor(value: Float): Color = fragment.percentColor(value)

        /**
         * Calling the object directly gives the same result as gainColor.
         */
        override fun invoke(p1: Float): Color {
            return gainColor(p1)
        }
    }
