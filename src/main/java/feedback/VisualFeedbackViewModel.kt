/*
 * Holds state shared by the service and the main screen, along with the steps that feed it. Every
 * change goes out through one shared stateFlow: updateNodes scans the active window and emits
 * labels, a message and bounds; observeSettings runs for the whole connection and forwards
 * visibility; releaseViewModel ends that observation, adds the connected time to the usage store
 * and enqueues IncreaseUsageWorker.
 */
package feedback

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock.elapsedRealtime
import android.view.accessibility.AccessibilityNodeInfo
import androidx.work.*
import com.seldazo.accessibilitytester.data.workers.IncreaseUsageWorker
import dagger.hilt.android.qualifiers.ApplicationContext
import geometry.ScreenBounds
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import repository.UsageDataStore
import state.*
import state.FeedbackState.*
import usage.UsageKeys.duration
import java.time.Duration
import javax.inject.*

/** State shared by the service and the main screen. */
@Singleton class VisualFeedbackViewModel @Inject constructor(@ApplicationContext val context: Context, val dataStore: UsageDataStore) {
    val scope = MainScope()
    // No replay or buffer: emit suspends until every collector has taken the value, and a value
    // emitted while nothing collects is lost.
    val stateFlow = MutableSharedFlow<FeedbackState>()
    // Starts true; the screen's toggle writes it, and observeSettings relays each distinct value.
    val visible = MutableStateFlow(true)
    // Labels from the last scan; null after connection, so the first scan always counts as a
    // change, even when it finds nothing.
    var labels: List<String>? = null
    // elapsedRealtime at the last connection, the start of the span that releaseViewModel adds.
    var connectedAt = 0L
    // Job running observeSettings, kept so releaseViewModel can cancel its endless collect.
    var settings: Job? = null

    // Launched on the main scope, so a non-suspending callback can still request a rescan.
    fun send(change: ConfigurationChanged) = scope.launch { stateFlow.emit(RefreshRequested) }

    fun close() = scope.launch { stateFlow.emit(Close) }
}

/** Flags the clickable nodes with neither text nor content description. */
suspend fun updateNodes(service: BaseVisualFeedbackService<*>) {
    // With no active window root, nothing is emitted at all.
    val root = service.rootInActiveWindow ?: return
    val width = service.resources.displayMetrics.widthPixels.toFloat()
    val height = service.resources.displayMetrics.heightPixels.toFloat()
    val labels = mutableListOf<String>()
    val bounds = mutableListOf<ScreenBounds>()
    // Depth-first, parent before children; null children are skipped.
    fun visit(node: AccessibilityNodeInfo) {
        if (node.isClickable && node.text.isNullOrEmpty() && node.contentDescription.isNullOrEmpty()) {
            // Keeps only the simple class name, e.g. android.widget.ImageButton becomes
            // ImageButton.
            labels += "${node.className}".substringAfterLast('.')
            val rect = Rect().also(node::getBoundsInScreen)
            // Stored as fractions, e.g. left 200 on a 1000-pixel-wide display gives 0.2, so
            // BoundsLayout can place the frame for whatever size the display has later.
            bounds += ScreenBounds(rect.left / width, rect.top / height, rect.right / width, rect.bottom / height)
        }
        for (index in 0 until node.childCount) node.getChild(index)?.let(::visit)
    }
    visit(root)
    val viewModel = service.currentViewModel()
    // Compared by list equality, so the same classes in the same order count as unchanged even if
    // the nodes moved.
    if (labels != viewModel.labels) {
        viewModel.labels = labels
        viewModel.stateFlow.emit(NodesChanged(labels))
        // NodesChanged goes first, then Announce when anything is flagged or Notify when nothing
        // is.
        viewModel.stateFlow.emit(if (labels.isEmpty()) Notify else Announce)
    }
    // Sent on every scan, changed or not, so frames follow nodes that moved.
    viewModel.stateFlow.emit(BoundsChanged(bounds))
}

/** Notes the connection, then sends each change of the setting. */
suspend fun VisualFeedbackViewModel.observeSettings() {
    connectedAt = elapsedRealtime()
    labels = null
    // The Job of the calling coroutine; cancelling it is the only way the collect below ends,
    // since collecting a StateFlow never returns by itself.
    settings = currentCoroutineContext()[Job]
    // A StateFlow hands over its current value first, so the service gets the visibility straight
    // away.
    visible.collect { stateFlow.emit(VisibilityChanged(it)) }
}

/** Ends the settings observation and stores the time since the connection. */
suspend fun VisualFeedbackViewModel.releaseViewModel() {
    settings?.cancel()
    // Adds this connection's time to the stored total, with a missing total taken as zero: 2
    // minutes stored plus 3 connected gives 5.
    dataStore.write(duration, (dataStore.read(duration) ?: Duration.ZERO) + Duration.ofMillis(elapsedRealtime() - connectedAt))
    // ServiceTest expects this worker to move the total into the remote profile and clear the
    // stored value.
    WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(IncreaseUsageWorker::class.java))
}
