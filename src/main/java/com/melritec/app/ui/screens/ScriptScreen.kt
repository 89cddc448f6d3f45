/*
 * Shows one script's details. ScriptScreen owns four pieces of state, the resolved world, a
 * show-full-text flag, a load-failure flag and a retry counter, and hands them as MutableStates to
 * ScriptScreenContent; the composables below render the parts of a loaded world. ScriptRetry bumps
 * the counter, which restarts the load effect, and ShowTextToggle flips the flag that SceneItem
 * reads to add narration.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melritec.app.models.WorldCharacter
import com.melritec.app.models.WorldScene
import com.melritec.app.models.WorldScript
import com.melritec.app.services.APIClient
import com.melritec.app.services.WorldService
import com.melritec.app.ui.theme.AccentBlue
import com.melritec.app.ui.theme.TextSecondary
import kotlinx.coroutines.CancellationException

/**
 * 剧本详情：内置剧本直接取用，其余先在 /worlds、再在探索列表里按 id 查找。
 * 开始时纸城夜市进入夜市页面，其他剧本需已登录。
 */
@Composable
fun ScriptScreen(
    worldId: String,
    onBack: () -> Unit,
    onNavigateToStreamPlay: (String, String) -> Unit,
    onNightMarket: () -> Unit
) {
    // Plain remember, so after recreation the page starts empty and loads again.
    val world = remember { mutableStateOf<WorldScript?>(null) }
    val showText = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }

    // Each retry bumps attempt, which restarts the load.
    LaunchedEffect(worldId, attempt.intValue) {
        // Clearing the flag first makes a retry show the loading text again until the new lookup
        // ends.
        error.value = false
        try {
            // The Elvis chain stops at the first match, so a built-in id never touches the network
            // and discoverWorlds is only fetched when loadWorlds lacks the id; if loadWorlds
            // throws, discoverWorlds is not tried.
            world.value = HomeViewModel.builtins().firstOrNull { it.id == worldId }
                ?: WorldService.loadWorlds().firstOrNull { it.id == worldId }
                ?: WorldService.discoverWorlds().firstOrNull { it.id == worldId }
            // An id found nowhere sets the same failure flag as a network error.
            error.value = world.value == null
        } catch (e: CancellationException) {
            // Rethrowing lets the effect be cancelled when worldId or attempt changes or the
            // screen leaves; the generic catch below would otherwise turn a cancellation into a
            // load error.
            throw e
        } catch (e: Exception) {
            error.value = true
        }
    }

    LibraryTheme {
        Scaffold(
            topBar = {
                Row(
                    Modifier.statusBarsPadding().fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onBack) { Text("返回") }
                    Text("剧本", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            },
            bottomBar = {
                world.value?.let { w ->
                    val nightMarket = w.id == "story-paper-spirits"
                    // Only story-paper-spirits starts without a token; the click routes it to
                    // onNightMarket instead of onNavigateToStreamPlay, and other worlds show a
                    // login hint while disabled.
                    val canStart = nightMarket || APIClient.hasToken
                    Button(
                        onClick = { if (nightMarket) onNightMarket() else onNavigateToStreamPlay(w.id, w.name) },
                        enabled = canStart,
                        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 12.dp)
                    ) { Text(if (canStart) "开始旅程" else "登录后可开始") }
                }
            },
            containerColor = Paper
        ) { padding ->
            ScriptScreenContent(padding, world, showText, error, attempt)
        }
    }
}

/**
 * One line for both states: loading text while error is false, the failure message once it is
 * true.
 */
@Composable
internal fun ScriptLoadError(error: MutableState<Boolean>) {
    Text(if (error.value) "剧本载入失败，请检查网络后重试。" else "正在载入剧本…", color = InkMuted, fontSize = 14.sp)
}

@Composable
internal fun ScriptRetry(attempt: MutableIntState) {
    // Raising the counter, for example from 0 to 1, changes a LaunchedEffect key, which cancels
    // any running load and starts a new one.
    Button(onClick = { attempt.intValue = attempt.intValue + 1 }) { Text("重试") }
}

/**
 * Tags are joined with a middle dot, so tags A and B give A · B, and the line is skipped for an
 * empty list.
 */
@Composable
internal fun ScriptTitle(world: WorldScript) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        buildWorldPresentation(world).badge?.let { Text(it, color = AccentBlue, fontSize = 12.sp) }
        Text(world.name, color = Ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        if (world.tags.isNotEmpty()) {
            Text(world.tags.joinToString(" · "), color = InkMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Falls back to 暂无简介 for a missing description; the capability and path preview lines appear only
 * when the presentation provides them.
 */
@Composable
internal fun ScriptSummary(world: WorldScript) {
    val presentation = buildWorldPresentation(world)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(world.description ?: "暂无简介", color = TextSecondary, fontSize = 15.sp, lineHeight = 24.sp)
        Text(presentation.statsText, color = InkMuted, fontSize = 12.sp)
        presentation.capabilityText?.let { Text(it, color = InkMuted, fontSize = 12.sp) }
        presentation.pathPreviewText?.let { Text(it, color = InkMuted, fontSize = 12.sp) }
    }
}

/**
 * People are listed in the collection's iteration order, and the heading shows even for an empty
 * collection.
 */
@Composable
internal fun CharacterList(people: Collection<WorldCharacter>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("登场人物", color = InkMuted, fontSize = 12.sp)
        people.forEach { person ->
            Column {
                Text(person.name, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(person.description, color = InkMuted, fontSize = 12.sp)
            }
        }
    }
}

/** 剧本附带的路线图链接，交给系统打开 */
@Composable
internal fun RouteLink(route: String) {
    val uriHandler = LocalUriHandler.current
    Text("查看路线图", color = AccentBlue, fontSize = 14.sp, modifier = Modifier.clickable { uriHandler.openUri(route) })
}

@Composable
internal fun ShowTextToggle(showText: MutableState<Boolean>) {
    // The whole row is the single toggle target with Role.Switch, and the Switch gets no handler
    // of its own, so one tap flips the state exactly once.
    Row(
        Modifier.fillMaxWidth().toggleable(showText.value, role = Role.Switch) { showText.value = it },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("显示全文", color = Ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(showText.value, null)
    }
}

/** 章节：extensions.chapters 中的一项，读取 title 与 summary */
@Composable
internal fun ChapterItem(chapter: Map<*, *>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Values are read with safe casts, so a missing or non-String title shows as empty text
        // and the summary line is skipped unless it is a String.
        Text(chapter["title"] as? String ?: "", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        (chapter["summary"] as? String)?.let { Text(it, color = InkMuted, fontSize = 13.sp, lineHeight = 20.sp) }
    }
}

/** 场景：标题与地点氛围；打开全文后附上旁白 */
@Composable
internal fun SceneItem(scene: WorldScene, showText: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(scene.title, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // listOfNotNull drops absent parts and takeIf skips the line when both are null; for
        // example location A with no mood gives just A.
        listOfNotNull(scene.location, scene.mood).takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString(" · "), color = InkMuted, fontSize = 12.sp)
        }
        // Scenes given the same state all follow one toggle, showing or hiding their narration
        // together.
        if (showText.value) {
            Text(scene.narration, color = TextSecondary, fontSize = 15.sp, lineHeight = 24.sp)
        }
    }
}
