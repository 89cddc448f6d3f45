/*
 * Cleans up when the owning effect leaves composition: it stops observing the lifecycle, cancels
 * any pending cast job, and then runs the stop-guide callback unless a cast is underway.
 */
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
    private val castJob: MutableState<Job?>,
    private val casting: MutableState<Boolean>,
    private val currentOnStopGuide: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        castJob.value?.cancel()
        if (!casting.value) {
            // Read through State so the latest callback runs.
            currentOnStopGuide.value.invoke()
        }
    }
}
