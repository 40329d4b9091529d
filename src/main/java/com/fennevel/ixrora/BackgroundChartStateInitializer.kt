/*
 * Creates the initial background chart key state, stamped with the current time and the index read
 * once at call time, so later index changes leave this key untouched.
 */
package com.fennevel.ixrora

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Date

internal class BackgroundChartStateInitializer(
    private val index: MutableIntState,
) {
    operator fun invoke(): MutableState<IxroRaFragment.BackgroundChartKey> {
        return mutableStateOf(
            IxroRaFragment.BackgroundChartKey(
                Date(),
                index.intValue,
            )
        )
    }
}
