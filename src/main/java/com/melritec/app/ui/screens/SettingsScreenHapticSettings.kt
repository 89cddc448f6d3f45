/*
 * Compose rows that read the haptics flag and strength from a ReadingPreferences state and save
 * changes through AppPreferences.update. Each save copies current.value at click time, so other
 * preference fields are kept. The switch's stored value sets the enabled state of the strength
 * chips and both sample buttons.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melritec.app.interaction.HapticHelper
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.preferences.ReadingPreferences
import com.melritec.app.ui.theme.AccentBlue
import com.melritec.app.ui.theme.TextOnAccent
import com.melritec.app.ui.theme.TextTertiary

// Haptic feedback rows of the settings screen: on/off switch, strength chips,
// device capability note and two sample buttons.

@Composable
internal fun ColumnScope.HapticSettingRows(
    preferences: AppPreferences,
    current: State<ReadingPreferences>,
) {
    // Reading the State here makes these rows recompose when the preferences change, so every
    // enabled flag below follows the switch.
    val haptics = current.value.haptics
    // Switching off also calls HapticHelper.cancel(); switching on only stores the flag.
    PreferenceSwitch(
        title = "触觉反馈",
        subtitle = "轻触、边界、蓄力与施法各有手感",
        checked = haptics,
        onChange = {
            preferences.update(current.value.copy(haptics = it))
            if (!it) HapticHelper.cancel()
        },
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Three preset strengths share the row equally through weight(1f). Example: a stored 0.62
        // is 0.03 from 0.65, so only 标准 is selected, while 0.5 is 0.15 from both neighbours and
        // selects no chip.
        listOf("轻柔" to .35f, "标准" to .65f, "强烈" to 1f).forEach { (label, value) ->
            // A chip counts as selected when the stored strength is within 0.05 of its preset.
            val selected = kotlin.math.abs(current.value.hapticStrength - value) < 0.05f
            // The click stores the preset first and then calls HapticHelper.navigation().
            FilterChip(
                selected = selected,
                onClick = {
                    preferences.update(current.value.copy(hapticStrength = value))
                    HapticHelper.navigation()
                },
                label = { Text(label, fontSize = 12.sp) },
                modifier = Modifier.weight(1f),
                enabled = haptics,
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = AccentBlue,
                    selectedLabelColor = TextOnAccent,
                ),
            )
        }
    }
    // The device capability note stays visible and enabled even when haptics are off.
    Text(
        HapticHelper.capability(),
        color = TextTertiary,
        fontSize = 11.sp,
        lineHeight = 17.sp,
    )
    // The two sample buttons split the width evenly and are disabled while haptics are off.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = { HapticHelper.boundary() },
            modifier = Modifier.weight(1f),
            enabled = haptics,
            shape = RoundedCornerShape(10.dp),
        ) { Text("强边界", fontSize = 12.sp) }
        OutlinedButton(
            onClick = { HapticHelper.cast() },
            modifier = Modifier.weight(1f),
            enabled = haptics,
            shape = RoundedCornerShape(10.dp),
        ) { Text("施法", fontSize = 12.sp) }
    }
}
