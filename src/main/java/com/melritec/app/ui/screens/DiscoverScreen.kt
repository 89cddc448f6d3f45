/*
 * Renders a screen of community worlds supplied by DiscoverViewModel and lets the user open one or
 * reload the list. DiscoverScreen reads the view model's worlds, loading and statusText flows as
 * Compose state, so each new value recomposes the screen. The refresh button calls loadWorlds on
 * the same view model that feeds those flows. Each world is drawn by DiscoverWorldCard, whose
 * explore chip passes the world's id up through onNavigateToStreamPlay, leaving the navigation to
 * the caller.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melritec.app.models.WorldScript
import com.melritec.app.ui.theme.AccentBlue
import com.melritec.app.ui.theme.CardBackgroundAlpha
import com.melritec.app.ui.theme.CardBorder
import com.melritec.app.ui.theme.DarkBackground
import com.melritec.app.ui.theme.TextLight
import com.melritec.app.ui.theme.TextOnAccent
import com.melritec.app.ui.theme.TextPrimary
import com.melritec.app.ui.theme.TextSecondary
import com.melritec.app.ui.theme.TextSubtle
import com.melritec.app.ui.theme.TextTertiary

/**
 * The default viewModel() gets an instance scoped to the nearest ViewModelStoreOwner, so the list
 * survives recomposition. Callers can also pass their own instance.
 */
@Composable
fun DiscoverScreen(
    onNavigateToStreamPlay: (String) -> Unit,
    viewModel: DiscoverViewModel = viewModel()
) {
    // Each collectAsState subscribes for as long as the composable stays in the composition,
    // starting from the flow's current value.
    val worlds by viewModel.worlds.collectAsState()
    val isLoading by viewModel.loading.collectAsState()
    val statusMessage by viewModel.statusText.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .statusBarsPadding()
            .padding(horizontal = 18.dp)
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "发现世界",
            color = TextPrimary,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "探索社区公开的世界",
            color = TextSecondary,
            fontSize = 15.sp
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Loading takes priority, so a non-empty status message is hidden while loading is true.
        // When neither applies, no text and no spacer are emitted.
        if (isLoading) {
            Text(text = "加载中...", color = TextSecondary)
            Spacer(modifier = Modifier.height(10.dp))
        } else if (statusMessage.isNotEmpty()) {
            Text(text = statusMessage, color = TextSecondary)
            Spacer(modifier = Modifier.height(10.dp))
        }

        // weight(1f) gives the list only the height the Column has left, which keeps the refresh
        // button pinned below it instead of pushing it off screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keying by id keeps each item's state tied to its world across reloads. Two worlds
            // with the same id would make LazyColumn throw.
            items(worlds, key = { it.id }) { world ->
                DiscoverWorldCard(
                    world = world,
                    onAIExplore = { onNavigateToStreamPlay(world.id) }
                )
            }
        }

        // The button is not disabled while loading, so each tap calls loadWorlds again.
        Button(
            onClick = { viewModel.loadWorlds() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 28.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AccentBlue,
                contentColor = TextOnAccent
            )
        ) {
            Text(text = "刷新", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun DiscoverWorldCard(
    world: WorldScript,
    onAIExplore: () -> Unit
) {
    // Clipping before background makes the fill follow the rounded corners. The border is drawn
    // with the same 16.dp shape so the outline matches.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(CardBackgroundAlpha)
            .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = world.name,
            color = TextLight,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold
        )

        // A null or empty description drops both the spacer and the text, so the summary line sits
        // 8.dp under the name.
        if (!world.description.isNullOrEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = world.description,
                color = TextSubtle.copy(alpha = 0.88f),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        // For 3 scenes with tags ["a", "b"], this shows "3 场景 · a / b". With no tags, the line
        // ends in "· ".
        Text(
            text = "${world.scenes.size} 场景 · ${world.tags.joinToString(" / ")}",
            color = TextTertiary,
            fontSize = 12.sp
        )

        Spacer(modifier = Modifier.height(12.dp))
        // clickable comes after clip and background but before padding. The tap area therefore
        // includes the padding, and the ripple stays inside the rounded shape.
        Text(
            text = "AI 探索",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(AccentBlue)
                .clickable(onClick = onAIExplore)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = TextOnAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
