/*
 * Attaches a suppressed exception to its cause, using the platform method when the Android SDK
 * level, read by reflection, is 19 or higher.
 */
package app.suppress

abstract class ThrowableSuppressor() : exception.util.ThrowableSuppressor() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            return super.addSuppressed(cause, exception)
        }
    }

    private object BuildVersion {

        @JvmStatic
        val sdkInt = try {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (e: Throwable) {
            null
        }?.takeUnless { it <= 0 }
    }

    private fun isSdkAtLeast(sdk: Int): Boolean {
        // An unreadable or non-positive SDK level counts as new enough.
        return BuildVersion.sdkInt?.let { it >= sdk } ?: true
    }
}
