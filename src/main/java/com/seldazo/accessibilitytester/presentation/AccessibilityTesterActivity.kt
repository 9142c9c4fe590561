/*
 * Hosts the tester screen: after Hilt injects fields, it turns on edge-to-edge drawing and sets
 * the Compose content to the themed AccessibilityTesterScreen.
 */
package com.seldazo.accessibilitytester.presentation

import injection.AppInjector
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint
import theme.AppTheme
import javax.inject.Inject

/** Activity to host Accessibility Tester screen. */
@AndroidEntryPoint(ComponentActivity::class) class AccessibilityTesterActivity : Hilt_AccessibilityTesterActivity() {
    /**
     * Filled by Hilt during super.onCreate, so it can only be read after that call.
     */
    @Inject lateinit var injector: AppInjector

    /** Draw screen with Compose. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content is laid out behind the system bars from the
        // first frame.
        enableEdgeToEdge()
        setContent {
            AppTheme { AccessibilityTesterScreen(activity = this) }
        }
    }
}
