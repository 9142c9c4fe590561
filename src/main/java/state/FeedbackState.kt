/*
 * States sent from the view model to the service over one shared flow: scanned labels and bounds,
 * overlay visibility, refresh and close requests, and which toast to show.
 */
package state

import geometry.ScreenBounds

/** What the service shows. */
sealed class FeedbackState {
    data class NodesChanged(val tree: List<String>) : FeedbackState()
    data class BoundsChanged(val bounds: List<ScreenBounds>) : FeedbackState()
    data class VisibilityChanged(val visible: Boolean) : FeedbackState()
    object RefreshRequested : FeedbackState()
    object Announce : FeedbackState()
    object Notify : FeedbackState()
    object Close : FeedbackState()
}

/**
 * Carries a new configuration to VisualFeedbackViewModel.send.
 */
class ConfigurationChanged(val configuration: android.content.res.Configuration)
