/*
 * Each invoke creates a new Compose MutableIntState seeded with the stored initial value, so
 * callers never share one state object.
 */
package com.fennevel.ixrora

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal class MutableIntStateFactory(private val initialValue: Int): () -> MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(initialValue)
    }
}
