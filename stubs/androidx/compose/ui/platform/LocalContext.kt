// Stand-in for androidx.compose.ui.platform.LocalContext (Android Compose UI, not on Maven Central):
// the Android Context of the composition, provided by the ComposeView stand-in as its own context.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
