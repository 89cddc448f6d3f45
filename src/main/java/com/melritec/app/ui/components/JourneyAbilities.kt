/*
 * Renders a read-only card of journey stats from one JourneyAbilitiesData snapshot: level and
 * experience, a progress bar, mana and stamina against their maximums, focus and charm, then two
 * fixed help lines. It keeps no state, so each recomposition shows whatever values the caller
 * passes.
 */
package com.melritec.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melritec.app.models.JourneyAbilitiesData
import com.melritec.app.ui.theme.AccentBlue
import com.melritec.app.ui.theme.CardBorder
import com.melritec.app.ui.theme.TextPrimary
import com.melritec.app.ui.theme.TextSecondary
import com.melritec.app.ui.theme.TextTertiary

@Composable
fun JourneyAbilities(stats: JourneyAbilitiesData) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("修习 ${stats.level} 级 · 本次旅程", color = TextPrimary, fontSize = 20.sp)
        // Below level 20 this shows experience over the next-level target, otherwise total
        // experience only; a positive lastGain is appended, e.g. experience 45, next 60, lastGain
        // 5 gives "经验 45 / 60   +5".
        Text("${if (stats.level < 20) "经验 ${stats.experience} / ${stats.nextLevelExperience}" else "修习已满级 · 经验 ${stats.experience}"}${if (stats.lastGain > 0) "   +${stats.lastGain}" else ""}", color = AccentBlue, fontSize = 12.sp)
        // Progress within the current 20-experience level; full once the level cap is reached
        LinearProgressIndicator({ if (stats.level < 20) (stats.experience % 20 / 20f).coerceIn(0f, 1f) else 1f }, Modifier.fillMaxWidth(), color = AccentBlue, trackColor = CardBorder)
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text("法力 ${stats.mana}/${stats.maxMana}")
            Text("耐力 ${stats.stamina}/${stats.maxStamina}")
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text("定力 ${stats.focus}")
            Text("魅力 ${stats.charm}")
        }
        // This help text is fixed and reads no stats; its 20-experience step matches the literal
        // 20 used for the level cap and the bar above.
        Text("画符增长定力，减少法力消耗；求助与协作增长魅力，改善休整恢复。每 20 经验升一级，提高法力和耐力上限。", color = TextSecondary, fontSize = 12.sp)
        Text("法力或耐力不足时，施法最高为勉强可用。探索可恢复，失手后的休整恢复更多。", color = TextTertiary, fontSize = 12.sp)
    }
}
