package com.melritec.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

class RitualCanvasDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val castJobDelegate: MutableState<Job?>,
    private val castingDelegate: MutableState<Boolean>,
    private val currentStopDelegate: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no lifecycle callback runs once disposal has begun.
        lifecycle.removeObserver(observer)
        castJobDelegate.value?.cancel()
        // The stop callback runs only when no cast is in progress, using the latest lambda held in
        // the State.
        if (!castingDelegate.value) {
            currentStopDelegate.value.invoke()
        }
    }
}
