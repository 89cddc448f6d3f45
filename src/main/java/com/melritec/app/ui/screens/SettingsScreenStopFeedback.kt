package com.melritec.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.melritec.app.audio.scene.UISoundBank
import com.melritec.app.interaction.HapticHelper

// Stops UI sounds and haptics when the settings screen leaves composition.
internal fun DisposableEffectScope.stopFeedbackOnDispose(): DisposableEffectResult {
    // This also runs when the effect's keys change, not only when the screen leaves.
    return onDispose {
        UISoundBank.stop()
        HapticHelper.cancel()
    }
}
