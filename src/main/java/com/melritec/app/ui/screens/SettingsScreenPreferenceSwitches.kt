/*
 * Shows four switches, each bound to one ReadingPreferences field; flipping one passes
 * preferences.update a copy of the current preferences with only that field replaced by the new
 * value.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.preferences.ReadingPreferences

@Composable
internal fun ColumnScope.PreferenceSwitches(
    preferences: AppPreferences,
    current: State<ReadingPreferences>
) {
    // Each lambda reads current.value when the switch fires, not at composition, so the copy keeps
    // any other fields changed since then.
    PreferenceSwitch(
        "分区触摸",
        "轻触四周辨方向，轻点中央确认；上滑也可确认",
        current.value.touchZones
    ) { preferences.update(current.value.copy(touchZones = it)) }
    PreferenceSwitch(
        "场景插画",
        "在关键场景展开全屏画面",
        current.value.illustrations
    ) { preferences.update(current.value.copy(illustrations = it)) }
    PreferenceSwitch(
        "大字阅读",
        "放大故事文字和行动选项",
        current.value.largeText
    ) { preferences.update(current.value.copy(largeText = it)) }
    PreferenceSwitch(
        "保持亮屏",
        "仅在游玩时保持屏幕开启",
        current.value.keepAwake
    ) { preferences.update(current.value.copy(keepAwake = it)) }
}
