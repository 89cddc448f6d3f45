/*
 * Draws a titled row of filter chips, one for each entry of SpeechSpeed.options, and reports a
 * tapped option through onChange. It keeps no state: the highlighted chip follows the value passed
 * in, so the selection only moves after the caller stores the new speed and recomposes with it.
 */
package com.melritec.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melritec.app.preferences.SpeechSpeed
import com.melritec.app.ui.theme.AccentBlue
import com.melritec.app.ui.theme.TextOnAccent

/**
 * One chip per SpeechSpeed option. The chip matching the normalized value is selected, so an
 * unknown stored speed shows as 1×.
 */
@Composable
fun SpeechSpeedPicker(value: Float, onChange: (Float) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("朗读语速", fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // Every chip gets weight 1f, so the options share the row width equally whatever their
        // label length.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping passes the option itself, not a normalized value, and an already selected
            // chip still calls onChange with its own value.
            SpeechSpeed.options.forEach { option ->
                FilterChip(
                    selected = SpeechSpeed.normalize(value) == option,
                    onClick = { onChange(option) },
                    label = { Text(SpeechSpeed.label(option), fontSize = 12.sp) },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = AccentBlue, selectedLabelColor = TextOnAccent),
                )
            }
        }
    }
}
