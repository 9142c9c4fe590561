/*
 * Base for the accessibility service that also acts as lifecycle and saved-state owner, so Compose
 * overlays it hosts follow the service: created in onCreate, resumed on connection, destroyed in
 * onDestroy.
 */
package feedback

import android.accessibilityservice.AccessibilityService
import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.State.*
import androidx.savedstate.*

/** Accessibility service that owns its overlays' lifecycle and saved state. */
abstract class BaseVisualFeedbackService<T> : AccessibilityService(), SavedStateRegistryOwner {
    override val lifecycle = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val savedStateRegistry get() = savedState.savedStateRegistry

    override fun onCreate() {
        super.onCreate()
        // Restores with no saved bundle while the lifecycle is still in its initial state.
        savedState.performRestore(null)
        lifecycle.currentState = CREATED
    }

    // Jumps straight to RESUMED once the system binds the service.
    override fun onServiceConnected() { lifecycle.currentState = RESUMED }

    override fun onDestroy() {
        // Set before super so lifecycle observers see DESTROYED before the service's own teardown.
        lifecycle.currentState = DESTROYED
        super.onDestroy()
    }

    abstract fun currentViewModel(): VisualFeedbackViewModel
}
