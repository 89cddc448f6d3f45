package com.melritec.app.ui.screens

import android.Manifest
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.melritec.app.interaction.ScenePhase
import com.melritec.app.interaction.StreamPlayController
import com.melritec.app.models.SpellcastingOpportunityData

// Voice input starts only while play is running, not during a ritual or a scene transition;
// without the microphone permission it is requested first.
private fun startVoice(
    context: android.content.Context,
    controller: StreamPlayController,
    microphone: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    paused: State<Boolean>,
    ritual: State<SpellcastingOpportunityData?>,
    phase: State<ScenePhase>,
) {
    if (paused.value || ritual.value != null || phase.value == ScenePhase.TRANSITIONING) return
    // Checked on every call, since the permission can be revoked while the app runs.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
    ) controller.startVoiceInput()
    else microphone.launch(Manifest.permission.RECORD_AUDIO)
}

// Pauses the controller when the screen goes to the background.
private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle,
    controller: StreamPlayController,
): DisposableEffectResult {
    // Only ON_STOP pauses, so ON_PAUSE alone keeps play running; ON_START does not resume it here.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) controller.pauseForBackground()
    }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a left screen from pausing the controller on later
    // stops, and lets the lifecycle drop its reference to the controller.
    return onDispose { lifecycle.removeObserver(observer) }
}
