/*
 * A no-argument callback that always reports an unchecked value to the wrapped handler.
 */
package com.fennevel.ixrora

class DismissAction(private val onCheckedChange: (Boolean) -> Unit) : () -> Unit {
                    override fun invoke() {
                        onCheckedChange(false)
                    }
                }
