/*
 * Runs as an accessibility service that draws overlay windows over nodes. Each accessibility event
 * refreshes the nodes through the view model. The view model's stateFlow is collected by
 * StateHandler, which rebuilds, moves, shows or hides the overlays. StateHandler keeps the two
 * overlay lists in step with the current tree. onServiceConnected must start settings observation,
 * send the initial configuration and begin collecting before any state is handled.
 */
package com.seldazo.accessibilitytester.presentation

import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import feedback.BaseVisualFeedbackService
import feedback.ChildOverlayTask
import feedback.RootOverlayTask
import feedback.VisualFeedbackViewModel
import feedback.observeSettings
import feedback.releaseViewModel
import feedback.updateNodes
import overlay.BoundsLayout
import overlay.NodeOverlay
import state.ConfigurationChanged
import state.FeedbackState
import alerts.FeedbackAnnouncer
import messages.FeedbackMessage
import flows.collectState
import geometry.ScreenBounds
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber
import javax.inject.Inject

/** Service to provide visual feedback about Accessibility shortcomings. */
@AndroidEntryPoint(BaseVisualFeedbackService::class)
class VisualFeedbackService : Hilt_VisualFeedbackService<NodeOverlay>() {
    /** View model to fetch, update and work with accessibility nodes. */
    @Inject lateinit var viewModel: VisualFeedbackViewModel
    lateinit var overlay: NodeOverlay
    /**
     * Matched by position to the bounds list in BoundsChanged, and cleared on each NodesChanged.
     */
    val nodeOverlays = mutableListOf<NodeOverlay>()
    /**
     * Views attached to a window manager, removed on each NodesChanged and shown or hidden on
     * VisibilityChanged.
     */
    val overlayViews = mutableListOf<NodeOverlay>()

    override fun currentViewModel(): VisualFeedbackViewModel = viewModel

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Each event starts its own refresh on lifecycleScope, so pending refreshes are cancelled
        // when the service lifecycle ends.
        lifecycleScope.launch { updateNodes(this@VisualFeedbackService) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        viewModel.send(ConfigurationChanged(newConfig))
    }

    override fun onInterrupt() {}

    override fun onServiceConnected() {
        super.onServiceConnected()
        // The local copy means the launched coroutine captures this instance instead of reading
        // the field later.
        val viewModel = this.viewModel
        viewModel.scope.launch { viewModel.observeSettings() }

        // The current configuration is sent right away because onConfigurationChanged reports only
        // later changes.
        viewModel.send(ConfigurationChanged(resources.configuration))

        val stateHandler = StateHandler(this)
        // Collection runs on lifecycleScope, so it stops with the service, and one StateHandler
        // handles every state.
        lifecycleScope.launch { viewModel.stateFlow.collectState(stateHandler) }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        val viewModel = this.viewModel
        // Launched on GlobalScope so the release is not cancelled along with the service's
        // lifecycleScope.
        GlobalScope.launch { viewModel.releaseViewModel() }
        return super.onUnbind(intent)
    }

    /** Handles changes to viewmodel state. */
    class StateHandler(
            private val service: VisualFeedbackService
    ) : (FeedbackState) -> Unit {
        /** Handle tree or setting change. */
        override fun invoke(state: FeedbackState) {
            val overlayViews = service.overlayViews
            val nodeOverlays = service.nodeOverlays

            when (state) {
                is FeedbackState.NodesChanged -> {
                    val tree = state.tree
                    // Every old view is removed from its window manager before the lists are
                    // cleared; otherwise the windows would stay attached with no reference left to
                    // remove them.
                    for (overlay in overlayViews) {
                        overlay.windowManager.value.removeView(overlay.composeView)
                    }
                    overlayViews.clear()
                    nodeOverlays.clear()
                    try {
                        RootOverlayTask(service, tree).run()
                    } catch (e: IllegalStateException) {
                        Timber.w(e)
                    } catch (exception: WindowManager.BadTokenException) {
                        Timber.w(exception)
                        service.disableSelf()
                    }
                    // The range is inclusive, so child tasks run for indices 0 and 1. Each has its
                    // own try, so a failure at 0 still lets 1 run.
                    for (index in 0..1) {
                        try {
                            ChildOverlayTask(service, tree, index).run()
                        } catch (e: IllegalStateException) {
                            Timber.w(e)
                        } catch (exception: WindowManager.BadTokenException) {
                            Timber.w(exception)
                            service.disableSelf()
                        }
                    }
                }
                is FeedbackState.BoundsChanged -> {
                    val bounds = state.bounds
                    for ((index, nodeOverlay) in nodeOverlays.withIndex()) {
                        // Overlays with no matching bounds fall back to ScreenBounds(0f, 0f, 1f,
                        // 1f). For example, three overlays with two bounds give the third overlay
                        // the fallback.
                        val nodeRect = bounds.getOrElse(index) { ScreenBounds(0f, 0f, 1f, 1f) }
                        // The cast throws ClassCastException if the view's layout params are not
                        // WindowManager.LayoutParams.
                        val params = nodeOverlay.composeView.layoutParams
                            as WindowManager.LayoutParams
                        // The layout is applied to params, which are then passed back so the
                        // window manager lays out the view again.
                        BoundsLayout(nodeOverlay, nodeRect)(params)
                        nodeOverlay.windowManager.value
                            .updateViewLayout(nodeOverlay.composeView, params)
                    }
                }
                is FeedbackState.VisibilityChanged -> {
                    // GONE, unlike INVISIBLE, also takes the hidden overlays out of layout.
                    val visibility = if (state.visible) View.VISIBLE else View.GONE
                    for (overlay in overlayViews) { overlay.composeView.visibility = visibility }
                }
                is FeedbackState.RefreshRequested ->
                    service.lifecycleScope.launch { updateNodes(service) }
                is FeedbackState.Announce -> FeedbackAnnouncer.announce(service,
                        FeedbackMessage.Announce)
                is FeedbackState.Notify -> FeedbackAnnouncer.announce(service,
                        FeedbackMessage.Notify)
                is FeedbackState.Close -> service.disableSelf()
            }
        }
    }
}
