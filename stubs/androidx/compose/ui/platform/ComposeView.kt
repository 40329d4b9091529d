// Stand-in for androidx.compose.ui.platform.ComposeView (Android Compose UI, not on Maven Central;
// the desktop Compose artifacts serve the rest of androidx.compose): a View that runs its content
// in an ImageComposeScene of the view's size, draws the rendered image and passes its touches on
// as pointer events. Composition and effects run on the main thread.
package androidx.compose.ui.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import kotlin.coroutines.CoroutineContext

class ComposeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each view keeps its own ViewModelStore, cleared when detached; Android's ComposeView takes
     * LocalViewModelStoreOwner from the view tree, usually the hosting activity or fragment, and
     * does not clear it.
     */
    private val viewModelOwner = object : ViewModelStoreOwner {
        override val viewModelStore = ViewModelStore()
    }
    private var content: (@Composable () -> Unit)? = null
    private var scene: ImageComposeScene? = null
    private var frame: Bitmap? = null

    /** The composition runs once the view has a size, and again (anew) when the size changes. */
    fun setContent(content: @Composable () -> Unit) {
        this.content = content
        scene?.setContent { Provided(content) }
        invalidate()
    }

    @Composable
    private fun Provided(content: @Composable () -> Unit) {
        CompositionLocalProvider(LocalViewModelStoreOwner provides viewModelOwner, LocalContext provides context) {
            content()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        makeScene(w, h)
    }

    /**
     * Each size change closes the scene and starts a fresh composition, so remembered state is
     * lost; Android's ComposeView keeps one composition across resizes.
     */
    private fun makeScene(w: Int, h: Int) {
        scene?.close()
        scene = null
        if (w > 0 && h > 0) {
            scene = ImageComposeScene(w, h, Density(resources.displayMetrics.density), MainDispatcher(mainHandler)) {
                content?.let { Provided(it) }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (scene == null) {
            makeScene(width, height)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val scene = scene ?: return
        // Frame time on the looper clock, so animations advance with the main thread's time.
        val image = scene.render(SystemClock.uptimeMillis() * 1_000_000L)
        val pixels = org.jetbrains.skia.Bitmap()
        pixels.allocPixels(ImageInfo(image.width, image.height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
        image.readPixels(pixels, 0, 0)
        val bytes = pixels.readPixels() ?: return
        val argb = IntArray(image.width * image.height)
        for (i in argb.indices) {
            val b = bytes[i * 4].toInt() and 0xff
            val g = bytes[i * 4 + 1].toInt() and 0xff
            val r = bytes[i * 4 + 2].toInt() and 0xff
            val a = bytes[i * 4 + 3].toInt() and 0xff
            argb[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        pixels.close()
        image.close()
        val bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
        frame?.recycle()
        frame = bitmap
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        if (scene.hasInvalidations()) {
            // Animations and state changes ask for the next frame.
            postInvalidateDelayed(16)
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val scene = scene ?: return super.onTouchEvent(event)
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> PointerEventType.Release
            else -> return false
        }
        // Only the event's first pointer is sent, so multi-touch arrives as one pointer, unlike
        // Android's ComposeView, which passes every pointer on.
        scene.sendPointerEvent(
            eventType = type,
            position = Offset(event.x, event.y),
            timeMillis = event.eventTime,
            type = PointerType.Touch
        )
        invalidate()
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scene?.close()
        scene = null
        viewModelOwner.viewModelStore.clear()
    }

    /** Runs the composition's coroutines, and times their delays, on the main looper, as on Android. */
    @OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    private class MainDispatcher(private val handler: Handler) : CoroutineDispatcher(), Delay {
        override fun isDispatchNeeded(context: CoroutineContext): Boolean = Looper.myLooper() != handler.looper

        override fun dispatch(context: CoroutineContext, block: Runnable) {
            handler.post(block)
        }

        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
            val resume = Runnable { with(continuation) { resumeUndispatched(Unit) } }
            handler.postDelayed(resume, timeMillis)
            continuation.invokeOnCancellation { handler.removeCallbacks(resume) }
        }
    }
}
