package com.seldazo.accessibilitytester

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.Looper.getMainLooper
import android.view.*
import android.view.accessibility.*
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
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
import usage.UsageKeys.duration
import java.time.Duration
import kotlin.reflect.KClass

/** The app as Robolectric starts it, once its profile creation has run. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.DisableSelf::class])
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication() as AccessibilityTesterApp
    val work get() = WorkManager.getInstance(app)

    /** Robolectric binds Firebase Sessions to a null binder: its failures are printed, not fatal. */
    @Before fun awaitStart() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> println(e) }
        await(CreateRemoteProfileWorker::class)
    }

    /** WorkManager keeps its instance statically: the next test's app starts its own. */
    @After fun reset() = listOf("sDefaultInstance", "sDelegatedInstance").forEach {
        androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    fun idle() = shadowOf(getMainLooper()).idle()

    /** Runs the main looper until the worker has run. */
    fun await(worker: KClass<*>): WorkInfo.State {
        repeat(200) {
            idle()
            work.getWorkInfosByTag(worker.java.name).get().singleOrNull()?.run { if (state.isFinished || runAttemptCount > 0 && state == ENQUEUED) return state }
            Thread.sleep(50)
        }
        throw AssertionError(worker)
    }

    /** The app's Hilt singleton of type T. */
    inline fun <reified T> singleton(): T {
        val component = (app as dagger.hilt.internal.GeneratedComponentManager<*>).generatedComponent()
        val field = component.javaClass.getDeclaredField(T::class.simpleName!!.replaceFirstChar(Char::lowercase) + "Provider")
        return (field.apply { isAccessible = true }.get(component) as javax.inject.Provider<*>).get() as T
    }

    /** The service as the system connects it to a window with unlabelled buttons at the given tops. */
    fun connect(vararg tops: Int) = Robolectric.setupService(VisualFeedbackService::class.java).also {
        show(it, *tops)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        idle()
    }

    fun show(service: VisualFeedbackService, vararg tops: Int) = shadowOf(service).setRootInActiveWindow(node(0, "Send").also { root ->
        tops.forEach { shadowOf(root).addChild(node(it)) }
    })

    fun node(top: Int, text: String? = null) = AccessibilityNodeInfo().apply {
        className = "android.widget.ImageButton"
        isClickable = true
        this.text = text
        setBoundsInScreen(Rect(0, top, 100, top + 50))
    }

    fun screen(): View = Robolectric.buildActivity(AccessibilityTesterActivity::class.java).setup().get()
        .findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    fun View.semantics() = ((this as ComposeView).getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(true)

    fun View.texts() = semantics().flatMap { it.config.getOrElse(SemanticsProperties.Text) { listOf() } }.map { "$it" }

    @Implements(AccessibilityService::class)
    class DisableSelf : ShadowAccessibilityService() {
        var disabled = false

        @Implementation fun disableSelf() { disabled = true }
    }
}

/** Starts the app as a device would and prints what it shows: the highlight and announce jobs. */
class StartTest : AppTest() {
    @Test fun start() {
        println("Screen: ${screen().texts()}")
        val service = connect(100, 300, 500)
        val shown = service.overlayViews.map {
            val params = it.composeView.layoutParams as WindowManager.LayoutParams
            "${it.composeView.texts()} at ${params.x},${params.y} ${params.width}x${params.height}"
        }
        println("Overlays: $shown\nToast: ${ShadowToast.getTextOfLatestToast()}")
        assertEquals("[[Unlabelled controls: 3] at 0,0 -1x-2, [ImageButton] at 0,100 100x50, [ImageButton] at 0,300 100x50]", "$shown")
        assertEquals("Accessibility issues on screen", ShadowToast.getTextOfLatestToast())
        val child = service.nodeOverlays[0].composeView
        show(service)
        service.onAccessibilityEvent(AccessibilityEvent())
        idle()
        assertEquals(listOf(service.overlay), service.overlayViews)
        assertEquals(listOf("Unlabelled controls: 0"), service.overlay.composeView.texts())
        assertFalse(child.isAttachedToWindow)
        assertEquals("No accessibility issues on screen", ShadowToast.getTextOfLatestToast())
    }
}

class AppStartTest : AppTest() {
    @Test fun startPlantsCrashlyticsCreatesProfileAndFetchesFlags() {
        assertTrue(timber.log.Timber.forest()[0] is logging.CrashlyticsTree)
        assertEquals(setOf(singleton<RemoteUser>().credentials.token), singleton<RemoteProfile>().profiles.keys)
        singleton<RemoteFlags>().table["overlays"] = true
        kotlinx.coroutines.runBlocking { app.featureFlagRepository.fetch().join() }
        assertEquals(mapOf("overlays" to true), app.featureFlagRepository.flags)
    }

    @Test fun profileWorkReusesHeldTokenAndTakesExistingProfile() {
        val token = singleton<RemoteUser>().credentials.token
        app.profileFactory.createProfile().result.get()
        assertEquals(SUCCEEDED, await(CreateRemoteProfileWorker::class))
        assertEquals(token, singleton<RemoteUser>().credentials.token)
        assertEquals(1, singleton<RemoteProfile>().profiles.size)
    }

    @Test fun usageWorkAddsStoredUsageToActiveProfile() {
        val store = singleton<repository.UsageDataStore>()
        val profiles = singleton<RemoteProfile>().profiles
        val token = profiles.keys.single()
        val run = {
            work.enqueueUniqueWork("usage", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(IncreaseUsageWorker::class.java)).result.get()
            await(IncreaseUsageWorker::class)
        }
        store.write(duration, Duration.ofMinutes(3))
        profiles.clear()
        assertEquals(FAILED, run())
        assertEquals(Duration.ofMinutes(3), store.read(duration))
        profiles[token] = Duration.ZERO
        assertEquals(SUCCEEDED, run())
        assertEquals(Duration.ofMinutes(3), profiles[token])
        assertNull(store.read(duration))
        assertEquals(ENQUEUED, run())
    }
}

class ScreenTest : AppTest() {
    @Test fun screenOpensSettingsSwitchesOverlaysAndStopsService() {
        val service = connect(100)
        val screen = screen()
        assertEquals("[Accessibility Tester, Open accessibility settings, Show overlays, Stop visual feedback]", "${screen.texts()}")
        val (settings, overlays, stop) = screen.semantics().mapNotNull { it.config.getOrNull(SemanticsActions.OnClick)?.action }
        settings()
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        for (visibility in listOf(View.GONE, View.VISIBLE)) {
            overlays()
            idle()
            assertEquals(listOf(visibility, visibility), service.overlayViews.map { it.composeView.visibility })
        }
        stop()
        idle()
        assertTrue((shadowOf(service) as DisableSelf).disabled)
    }
}

class ServiceTest : AppTest() {
    @Test fun configurationChangeRescans() {
        val service = connect()
        show(service, 100)
        service.onConfigurationChanged(service.resources.configuration)
        idle()
        assertEquals(1, service.nodeOverlays.size)
    }

    @Test fun unbindAddsUsageToProfile() {
        val service = connect()
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5))
        service.onUnbind(Intent())
        assertEquals(SUCCEEDED, await(IncreaseUsageWorker::class))
        assertEquals(5, singleton<RemoteProfile>().profiles.values.single().toMinutes())
    }
}
