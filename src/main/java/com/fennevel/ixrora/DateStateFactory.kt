package com.fennevel.ixrora

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Date

/**
 * Function0 that creates a MutableState holding the current Date.
 */
object DateStateFactory : () -> MutableState<Date> {
    /**
     * Each call builds a new state holding the time of that call.
     */
    override fun invoke(): MutableState<Date> = mutableStateOf(Date())
}
