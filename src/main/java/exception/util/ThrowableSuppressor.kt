/*
 * Marks one throwable as suppressed by another through Throwable's addSuppressed, looked up once
 * by reflection. When the lookup finds nothing, the call is skipped. Subclasses may override both
 * open methods.
 */
package exception.util

import java.lang.reflect.Method

abstract class ThrowableSuppressor {
    open fun createStrategy(): p9.c_2 = p9.b_2()

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    // Throwable's suppression methods, looked up reflectively; null when absent
    private object SuppressMethods {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }

        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
}
