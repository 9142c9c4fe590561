package state

import android.content.res.Configuration
import geometry.ScreenBounds

/** Changes that the visual feedback service shows. */
sealed class FeedbackState {
    data class NodesChanged(val tree: List<String>) : FeedbackState()
    data class BoundsChanged(val bounds: List<ScreenBounds>) : FeedbackState()
    data class VisibilityChanged(val visible: Boolean) : FeedbackState()
    data object RefreshRequested : FeedbackState()
    data object Announce : FeedbackState()
    data object Notify : FeedbackState()
    data object Close : FeedbackState()
}

class ConfigurationChanged(val configuration: Configuration)
