/*
 * Compose main screen with a title, a button to the system accessibility settings, a row that
 * toggles overlay visibility and a stop button, all wired to the shared VisualFeedbackViewModel
 * that the running service also reads.
 */
package com.seldazo.accessibilitytester.presentation

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldazo.accessibilitytester.R

/** Opens the accessibility settings and controls the service's overlays. */
@Composable fun AccessibilityTesterScreen(activity: AccessibilityTesterActivity) {
    val viewModel = activity.injector.viewModel
    val visible by viewModel.visible.collectAsState()
    Column(Modifier.safeDrawingPadding().padding(16.dp)) {
        Text(stringResource(R.string.app_name))
        Button({ activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) { Text(stringResource(R.string.open_settings)) }
        // The whole row is the toggle and the Switch gets no handler, so the row exposes a single
        // click action that flips viewModel.visible, which observeSettings relays to the service.
        Row(Modifier.toggleable(visible) { viewModel.visible.value = it }) {
            Text(stringResource(R.string.show_overlays))
            Switch(visible, null)
        }
        // Emits Close on the shared state flow; StartTest expects the service to disable itself
        // afterwards.
        Button(viewModel::close) { Text(stringResource(R.string.stop_feedback)) }
    }
}
