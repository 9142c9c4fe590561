/*
 * Builds the overlay windows the service shows: one top banner with the flagged count and one
 * framed label per flagged node. Each task composes its text into a NodeOverlay through
 * addOverlay, which adds the window and records it in overlayViews, and the task keeps it in
 * overlay or nodeOverlays.
 */
package feedback

import android.graphics.PixelFormat
import android.view.*
import android.view.WindowManager.LayoutParams
import android.view.WindowManager.LayoutParams.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.seldazo.accessibilitytester.R
import com.seldazo.accessibilitytester.presentation.VisualFeedbackService
import overlay.NodeOverlay

/** Shows along the top of the screen how many controls are flagged. */
class RootOverlayTask(val service: VisualFeedbackService, val tree: List<String>) {
    fun run() {
        // Formats flagged_count with the number of labels, so three labels give the test's
        // "Unlabelled controls: 3".
        val text = service.getString(R.string.flagged_count, tree.size)
        // Spans the full width; the test reads width -1 and height -2 because MATCH_PARENT and
        // WRAP_CONTENT are kept as given.
        service.overlay = service.addOverlay(MATCH_PARENT) { Text(text, Modifier.background(Color.Black), Color.White) }
    }
}

/** Frames the flagged node at index, if any, with its label. */
class ChildOverlayTask(val service: VisualFeedbackService, val tree: List<String>, val index: Int) {
    fun run() {
        // An index outside the list, negative included, adds no overlay.
        val label = tree.getOrNull(index) ?: return
        service.nodeOverlays += service.addOverlay(WRAP_CONTENT) { Text(label, Modifier.fillMaxSize().border(3.dp, Color.Red), Color.Red) }
    }
}

/** Adds an overlay window that takes neither focus nor touches. */
fun VisualFeedbackService.addOverlay(width: Int, content: @Composable () -> Unit) = NodeOverlay(this, content).also {
    // Accessibility overlay window that is neither focusable nor touchable, so input passes
    // through to the app underneath; the height wraps the content.
    val params = LayoutParams(width, WRAP_CONTENT, TYPE_ACCESSIBILITY_OVERLAY, FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE,
        PixelFormat.TRANSLUCENT)
    // Top-start gravity makes x and y offsets from the top-left corner, the same origin
    // BoundsLayout uses.
    params.gravity = Gravity.TOP or Gravity.START
    it.windowManager.value.addView(it.composeView, params)
    // Recorded only after addView returns, so overlayViews lists only windows that were added.
    overlayViews += it
}
