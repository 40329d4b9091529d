/*
 * Arranges the symbol groups, loads the tree through the fragment and stores the result in the
 * shared flag; a true result also turns the toggle on.
 */
package com.fennevel.ixrora

import E3.SymbolGroup
import L3.ListUtils
import S3.DefaultArrangement
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadTreeOnIo(
    private val list: List<SymbolGroup>,
    private val fragment: IxroRaFragment,
    private val flag: MutableState<Boolean>,
    private val toggle: MutableState<Boolean>,
) {
    @JvmName(name = "invoke")
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Arranging comes first, so loadTreeStatic sees the list after ListUtils.arrange has run
        // on it.
        ListUtils.arrange(list, DefaultArrangement)
        // The flag's current value is passed into loadTreeStatic and is then replaced by what it
        // returns.
        IxroRaFragment.setFlagStatic(
            flag,
            IxroRaFragment.loadTreeStatic(fragment, list, IxroRaFragment.getFlagStatic(flag)),
        )
        // This only ever sets the toggle to true; nothing here turns it back to false.
        if (IxroRaFragment.getFlagStatic(flag)) {
            IxroRaFragment.setToggleStatic(toggle, true)
        }
    }
}
