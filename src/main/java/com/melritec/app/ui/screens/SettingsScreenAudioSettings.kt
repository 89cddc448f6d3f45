package com.melritec.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.melritec.app.audio.scene.UISoundBank
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.preferences.ReadingPreferences
import com.melritec.app.ui.components.SpeechSpeedPicker

/**
 * Sound rows of the settings screen: ambience, spatial audio, sound effects and speech speed. Like
 * PreferenceSwitches, each change writes a copy of current.value with one field changed.
 */
@Composable
internal fun ColumnScope.AudioSettings(
    preferences: AppPreferences,
    current: State<ReadingPreferences>
) {
    PreferenceSwitch(
        "环境声音",
        "风声、水声与场景音乐",
        current.value.ambience
    ) { preferences.update(current.value.copy(ambience = it)) }
    PreferenceSwitch(
        "空间音频",
        "用左右声道听出声音的方位",
        current.value.spatialAudio
    ) { preferences.update(current.value.copy(spatialAudio = it)) }
    PreferenceSwitch(
        "界面音效",
        "轻触、滑动与施法的提示音",
        current.value.soundEffects
    ) {
        preferences.update(current.value.copy(soundEffects = it))
        if (!it) UISoundBank.stop()
    }
    SpeechSpeedPicker(current.value.speechSpeed) { preferences.update(current.value.copy(speechSpeed = it)) }
}
