/*
 * A no-argument callback that pops the parent fragment manager's back stack.
 */
package com.fennevel.ixrora

class RefreshAction(private val fragment: IxroRaFragment) : () -> Unit {
        override fun invoke() {
            fragment.parentFragmentManager.popBackStack()
        }
    }
