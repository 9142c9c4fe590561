/*
 * Robolectric tests that start the whole app, with its Hilt graph and WorkManager, and drive the
 * feedback service against fake accessibility node trees. The abstract base waits for profile
 * creation before each test. Its helpers idle the main looper, poll WorkManager, pull singletons
 * from the app component, build node trees and read Compose text back from views. StartTest walks
 * the main screen's buttons and checks the overlays and toasts; ServiceTest covers rescans and the
 * usage recorded on unbind.
 */
package com.seldazo.accessibilitytester

import android.accessibilityservice.AccessibilityService
import android.os.Looper.getMainLooper
import android.view.*
import android.view.accessibility.*
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.work.*
import androidx.work.WorkInfo.State.*
import com.seldazo.accessibilitytester.data.workers.*
import com.seldazo.accessibilitytester.presentation.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import remote.*

/** The app as Robolectric starts it; a JVM a test class. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.DisableSelf::class])
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication() as AccessibilityTesterApp

    // Every test first needs CreateRemoteProfileWorker to finish with SUCCEEDED.
    @Before fun awaitStart() = assertEquals(SUCCEEDED, await<CreateRemoteProfileWorker>())

    // Runs every task queued on the paused main looper, which is where MainScope coroutines run.
    fun idle() = shadowOf(getMainLooper()).idle()

    // Up to 200 rounds of idling, looking up the work tagged with T's class name and sleeping 50
    // ms, about 10 seconds in all; no match, or several, counts as unfinished.
    // OneTimeWorkRequest.from tags each request with its worker class name, which this lookup
    // relies on.
    inline fun <reified T> await(): WorkInfo.State {
        repeat(200) {
            idle()
            val state = WorkManager.getInstance(app).getWorkInfosByTag(T::class.java.name).get().singleOrNull()?.state
            if (state?.isFinished == true) return state
            Thread.sleep(50)
        }
        throw AssertionError()
    }

    inline fun <reified T> singleton(): T {
        val component = (app as dagger.hilt.internal.GeneratedComponentManager<*>).generatedComponent()
        // The provider field is named after the type, e.g. RemoteProfile gives
        // remoteProfileProvider, and is read by reflection with access forced.
        val field = component.javaClass.getDeclaredField(T::class.simpleName!!.replaceFirstChar(Char::lowercase) + "Provider")
        return (field.apply { isAccessible = true }.get(component) as javax.inject.Provider<*>).get() as T
    }

    // setupService creates the service and runs onCreate; the tree is set before connecting so the
    // first scan finds it.
    fun connect(vararg tops: Int) = Robolectric.setupService(VisualFeedbackService::class.java).also {
        show(it, *tops)
        // onServiceConnected is protected in AccessibilityService, so it is invoked by reflection.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        idle()
    }

    fun show(service: VisualFeedbackService, vararg tops: Int) {
        // The root has text, so it is never flagged; only the added children are.
        val root = AccessibilityNodeInfo().apply { text = "Send"; isClickable = true }
        // Each top adds an unlabelled clickable Button<top> 100 pixels wide and 50 high; 100 gives
        // bounds 0,100 to 100,150.
        for (top in tops) shadowOf(root).addChild(AccessibilityNodeInfo().apply {
            className = "Button$top"
            isClickable = true
            setBoundsInScreen(android.graphics.Rect(0, top, 100, top + 50))
        })
        shadowOf(service).setRootInActiveWindow(root)
    }

    // The ComposeView's first child is its Compose root; the merged semantics nodes are returned.
    fun View.semantics() = ((this as ViewGroup).getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(true)

    fun View.texts() = semantics().flatMap { it.config.getOrElse(SemanticsProperties.Text) { listOf() } }.joinToString()

    // Records disableSelf instead of running it, so a test can check that the service stopped
    // itself.
    @Implements(AccessibilityService::class)
    class DisableSelf : ShadowAccessibilityService() {
        var disabled = false

        @Implementation fun disableSelf() { disabled = true }
    }
}

/** Starts the app as a device would and prints what it shows. */
class StartTest : AppTest() {
    @Test fun start() {
        // Crashlytics must be the first tree planted.
        assertTrue(timber.log.Timber.forest()[0] is logging.CrashlyticsTree)
        // A second profile request must still leave a single profile in the remote store.
        app.profileFactory.createProfile().result.get()
        awaitStart()
        assertEquals(1, singleton<RemoteProfile>().profiles.size)
        singleton<RemoteFlags>().table["overlays"] = true
        kotlinx.coroutines.runBlocking { app.featureFlagRepository.fetch().join() }
        assertEquals(mapOf("overlays" to true), app.featureFlagRepository.flags)
        // Three unlabelled children at tops 100, 300 and 500.
        val service = connect(100, 300, 500)
        val screen = Robolectric.setupActivity(AccessibilityTesterActivity::class.java).findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val shown = "${screen.texts()}\n" + service.overlayViews.map {
            val params = it.composeView.layoutParams as WindowManager.LayoutParams
            "${it.composeView.texts()} at ${params.x},${params.y} ${params.width}x${params.height}"
        }
        println(shown)
        // Expected: the banner at the origin, then framed labels at their scanned positions;
        // Button500 gets no window.
        assertEquals("Accessibility Tester, Open accessibility settings, Show overlays, Stop visual feedback\n" +
            "[Unlabelled controls: 3 at 0,0 -1x-2, Button100 at 0,100 100x50, Button300 at 0,300 100x50]", shown)
        // With controls flagged, the latest toast is the Announce message.
        assertEquals("Accessibility issues on screen", ShadowToast.getTextOfLatestToast())
        // Click actions in screen order: the settings button, the overlay row and the stop button.
        val (settings, overlays, stop) = screen.semantics().mapNotNull { it.config.getOrNull(SemanticsActions.OnClick)?.action }
        settings()
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Visibility starts true, so the first toggle hides all three windows and the second shows
        // them again.
        for (visibility in listOf(View.GONE, View.VISIBLE)) {
            overlays()
            idle()
            assertEquals(List(3) { visibility }, service.overlayViews.map { it.composeView.visibility })
        }
        // Stop emits Close, after which the service must have called disableSelf.
        stop()
        idle()
        assertTrue((shadowOf(service) as DisableSelf).disabled)
    }
}

/**
 * Checks rescans on events and configuration changes, and the usage added on unbind.
 */
class ServiceTest : AppTest() {
    @Test fun eventsAndConfigurationChangesRescanAndUnbindAddsUsage() {
        // Starts with an empty tree, then one flagged child for the event to find.
        val service = connect()
        show(service, 100)
        service.onAccessibilityEvent(AccessibilityEvent())
        idle()
        val child = service.nodeOverlays.single().composeView
        // The tree is empty before the configuration change, so the rescan leaves only the banner
        // and detaches the child window.
        show(service)
        service.onConfigurationChanged(service.resources.configuration)
        idle()
        assertEquals(listOf(service.overlay), service.overlayViews)
        assertFalse(child.isAttachedToWindow)
        // Nothing is flagged now, so the Notify message is the latest toast.
        assertEquals("No accessibility issues on screen", ShadowToast.getTextOfLatestToast())
        // Advances the paused clock by five minutes, the connected time that releaseViewModel adds
        // on unbind.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMinutes(5))
        service.onUnbind(null)
        assertEquals(SUCCEEDED, await<IncreaseUsageWorker>())
        // The worker has moved the five minutes into the remote profile and cleared the stored
        // duration.
        assertEquals(5, singleton<RemoteProfile>().profiles.values.single().toMinutes())
        assertNull(service.viewModel.dataStore.read(usage.UsageKeys.duration))
    }
}
