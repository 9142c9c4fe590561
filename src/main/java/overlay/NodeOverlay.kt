/*
 * Hosts Compose content in window-manager windows outside any activity. NodeOverlay creates the
 * ComposeView and a lazily fetched WindowManager, addOverlay adds the view as a window, and
 * BoundsLayout turns fractional ScreenBounds back into pixel layout params.
 */
package overlay

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import feedback.BaseVisualFeedbackService
import geometry.ScreenBounds
import kotlin.math.roundToInt

/** Overlay content, owned by the service's lifecycle and saved state. */
class NodeOverlay(service: BaseVisualFeedbackService<*>, content: @Composable () -> Unit) {
    val composeView = ComposeView(service).apply {
        // A ComposeView needs view-tree lifecycle and saved-state owners before it composes; here
        // the service fills the role an activity would.
        setViewTreeLifecycleOwner(service)
        setViewTreeSavedStateRegistryOwner(service)
        setContent(content)
    }
    /**
     * Fetched on first use; the !! fails at once if the service returns no WindowManager.
     */
    val windowManager = lazy { service.getSystemService(WindowManager::class.java)!! }
}

/** Places an overlay's window at rect, given as fractions of the display. */
class BoundsLayout(val nodeOverlay: NodeOverlay, val rect: ScreenBounds) : (WindowManager.LayoutParams) -> Unit {
    /**
     * Reads the display size at call time, so bounds scanned earlier map onto the current size.
     */
    override fun invoke(params: WindowManager.LayoutParams) = with(nodeOverlay.composeView.resources.displayMetrics) {
        params.x = (rect.left * widthPixels).roundToInt()
        params.y = (rect.top * heightPixels).roundToInt()
        // Example: left 0.1 and right 0.3 on a 1080-pixel width give x 108 and width 216.
        params.width = ((rect.right - rect.left) * widthPixels).roundToInt()
        params.height = ((rect.bottom - rect.top) * heightPixels).roundToInt()
    }
}
