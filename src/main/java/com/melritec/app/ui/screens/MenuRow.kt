/*
 * Draws one tappable menu entry as a rounded card row: a title and subtitle stacked on the left
 * and a › marker on the right. It keeps no state and only forwards taps to onClick.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melritec.app.ui.theme.CardBackground
import com.melritec.app.ui.theme.TextPrimary
import com.melritec.app.ui.theme.TextTertiary

/** 一行菜单入口：标题 + 说明，整行可点 */
@Composable
fun MenuRow(title: String, subtitle: String, onClick: () -> Unit) {
    // Clipping before background and clickable bounds both the fill and the ripple to the 16dp
    // corners; padding comes after clickable, so the padded area is tappable too.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardBackground).clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes all the width the arrow leaves, so long text wraps instead of
        // pushing the arrow off.
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = TextTertiary, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        Text("›", color = TextTertiary, fontSize = 18.sp)
    }
}
