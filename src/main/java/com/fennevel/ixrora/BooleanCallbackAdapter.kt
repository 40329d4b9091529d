package com.fennevel.ixrora

/** Adapter that unboxes a Boolean argument and forwards it to [callback]. */
class BooleanCallbackAdapter(
    private val callback: (Boolean) -> Unit
) : (Any?) -> Unit {
    fun invoke(value: Boolean) {
        callback.invoke(value)
    }
    override fun invoke(value: Any?) {
        // Throws ClassCastException when value is null or not a Boolean.
        invoke(value as Boolean)
    }
}
