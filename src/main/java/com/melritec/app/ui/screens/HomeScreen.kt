/*
 * Builds the home screen and the small composables it is laid out from. HomeScreen keeps the tab
 * index, search query and two sheet flags, collects the preference flow and the view model's
 * worlds, error and loading flows, and passes these States to HomeScreenPaddingContent together
 * with the callbacks. A resume banner in the top bar shows while GameSessionManager has a
 * resumable session recorded, and the two sheets are drawn after the Scaffold when their flags are
 * set. The card composables take their badge, stats and button text from buildWorldPresentation.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melritec.app.models.WorldScript
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.preferences.ReadingPreferences
import com.melritec.app.preferences.SpeechSpeed
import com.melritec.app.services.APIClient
import com.melritec.app.services.GameSessionManager
import com.melritec.app.ui.components.ConsoleIcon
import com.melritec.app.ui.components.ConsoleNavigation
import com.melritec.app.ui.components.RitualAlbumSheet
import com.melritec.app.ui.components.TalismanTracingSheet
import com.melritec.app.ui.theme.AccentBlue
import com.melritec.app.ui.theme.CardBackground
import com.melritec.app.ui.theme.CardBorder
import com.melritec.app.ui.theme.DarkBackground
import com.melritec.app.ui.theme.ResumeBannerBackground
import com.melritec.app.ui.theme.ResumeBannerBorder
import com.melritec.app.ui.theme.TextPrimary
import com.melritec.app.ui.theme.TextSecondary
import com.melritec.app.ui.theme.TextTertiary

/**
 * 首页：底部三个标签（发现 / 剧本库 / 我的），内容由 HomeScreenPaddingContent 按标签排布。
 * 登录流程结束（authReady）后才拉取剧本列表。
 */
@Composable
fun HomeScreen(
    authReady: Boolean,
    preferences: AppPreferences,
    onAccount: () -> Unit,
    onSettings: () -> Unit,
    onReadScript: (String) -> Unit,
    onNightMarket: () -> Unit,
    onStartActiveSession: (String, String) -> Unit,
    onDiscover: () -> Unit,
    viewModel: HomeViewModel = viewModel()
) {
    // The context is needed for the GameSessionManager calls in the remember block and in the
    // ignore button.
    val context = LocalContext.current
    // Tab and query use rememberSaveable, so the chosen tab and the typed search text survive
    // configuration changes and process recreation.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val query = rememberSaveable { mutableStateOf("") }
    // The sheet flags use plain remember, so an open album or talisman sheet comes back closed
    // after recreation.
    val showAlbum = remember { mutableStateOf(false) }
    val showTalismanList = remember { mutableStateOf(false) }
    // The States themselves, not their values, are handed down, so only the children that read
    // .value recompose when a flow emits.
    val prefs = preferences.state.collectAsState()
    val worlds = viewModel.worlds.collectAsState()
    val error = viewModel.error.collectAsState()
    val loading = viewModel.loading.collectAsState()
    // 上次未结束的旅程：(会话 id, 剧本 id)，忽略后清除
    var lastSession by remember {
        // Read once when the screen enters composition; getLastSessionInfo is only consulted when
        // hasResumableSession is true, otherwise the value is null and no banner shows.
        mutableStateOf(if (GameSessionManager.hasResumableSession(context)) GameSessionManager.getLastSessionInfo(context) else null)
    }

    // Keyed on authReady, so the effect reruns on each change of the flag and reloads whenever it
    // becomes true, including on first composition if it already is.
    LaunchedEffect(authReady) {
        if (authReady) viewModel.reload()
    }

    // loginCompleted needs both authReady and a token in APIClient, so controls gated on it stay
    // off while sign-in is settling or after it ended without a token.
    Scaffold(
        topBar = {
            lastSession?.let { (_, worldId) ->
                val name = worlds.value.firstOrNull { it.id == worldId }?.name ?: "无尽想想"
                // The name above falls back to 无尽想想 while the session's world id is missing from
                // the loaded list, for example before the first load, and updates once worlds
                // emits.
                Row(
                    Modifier.statusBarsPadding().fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).clip(RoundedCornerShape(18.dp)).background(ResumeBannerBackground).border(1.dp, ResumeBannerBorder, RoundedCornerShape(18.dp)).padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted text column takes the free width and pushes both buttons to the
                    // end.
                    Column(Modifier.weight(1f)) {
                        Text("继续上次的旅程", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(name, color = TextSecondary, fontSize = 12.sp)
                    }
                    // Clearing storage alone would not hide the banner, because the remember block
                    // does not read storage again; setting lastSession to null removes it on the
                    // next recomposition.
                    TextButton(onClick = { GameSessionManager.clearLastSession(context); lastSession = null }) { Text("忽略", color = TextSecondary) }
                    // Resuming passes the stored world id with the resolved name and, unlike the
                    // library rows, checks no login state.
                    TextButton(onClick = { onStartActiveSession(worldId, name) }) { Text("继续", color = AccentBlue) }
                }
            }
        },
        bottomBar = { ConsoleNavigation(tab.intValue) { tab.intValue = it } },
        containerColor = DarkBackground
    ) { padding ->
        HomeScreenPaddingContent(
            onSettings = onSettings,
            tab = tab,
            prefs = prefs,
            onAccount = onAccount,
            worlds = worlds,
            loginCompleted = authReady && APIClient.hasToken,
            onReadScript = onReadScript,
            onExplore = onNightMarket,
            onNavigateToStreamPlay = onStartActiveSession,
            query = query,
            error = error,
            loading = loading,
            viewModel = viewModel,
            showAlbum = showAlbum,
            showTalismanList = showTalismanList,
            onDiscover = onDiscover
        )(padding)
    }

    // Each sheet stays composed while its flag is true, and its dismiss clears that flag;
    // HomeScreenPaddingContent receives the same MutableStates.
    if (showAlbum.value) {
        RitualAlbumSheet(onDismiss = { showAlbum.value = false })
    }
    if (showTalismanList.value) {
        TalismanTracingSheet(onDismiss = { showTalismanList.value = false })
    }
}

/**
 * Title and tagline on the left, settings button on the right; the weighted column keeps the
 * button at the end whatever the text width.
 */
@Composable
internal fun HomeScreenHeader(onSettings: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 24.dp, end = 12.dp, top = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text("无尽想想", color = TextPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("闭上眼，听一个故事", color = TextTertiary, fontSize = 13.sp)
        }
        // The "settings" icon carries the content description 设置.
        IconButton(onClick = onSettings) { ConsoleIcon("settings", TextSecondary) }
    }
}

/**
 * A greeting and one summary line of reading settings; for example haptics on, ambience off and
 * spatial audio on give 语速 <label> · 触觉开 · 环境声关 · 空间音频开.
 */
@Composable
internal fun HomeScreenPrefsSection(prefs: ReadingPreferences) {
    fun onOff(value: Boolean) = if (value) "开" else "关"
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("你好，${prefs.nickname}", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "语速 ${SpeechSpeed.label(prefs.speechSpeed)} · 触觉${onOff(prefs.haptics)} · 环境声${onOff(prefs.ambience)} · 空间音频${onOff(prefs.spatialAudio)}",
            color = TextTertiary,
            fontSize = 12.sp
        )
    }
}

/**
 * Shows the size of whatever list the caller passes and a single-line field that writes each
 * keystroke straight into query, so its owner sees the new text on the next recomposition.
 */
@Composable
internal fun HomeScreenSearch(query: MutableState<String>, worlds: List<WorldScript>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
        Text("共 ${worlds.size} 个剧本", color = TextTertiary, fontSize = 12.sp)
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            placeholder = { Text("搜索剧本名称、简介或标签") },
            singleLine = true
        )
    }
}

/** 剧本库中的一行，最多两张卡片；只有一张时右半留空 */
@Composable
internal fun HomeScreenWorldRow(
    row: List<WorldScript>,
    loginCompleted: Boolean,
    onReadScript: (String) -> Unit,
    onNavigateToStreamPlay: (String, String) -> Unit
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        row.forEach { world ->
            val presentation = buildWorldPresentation(world)
            // Tapping the card opens the reader, while the start button has its own handler; its
            // enable rule lets the story-paper-spirits id through even before loginCompleted.
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(CardBackground).clickable { onReadScript(world.id) }.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                WorldCardText(world, presentation)
                // 纸城夜市无需登录
                TextButton(
                    onClick = { onNavigateToStreamPlay(world.id, world.name) },
                    enabled = loginCompleted || world.id == "story-paper-spirits",
                    contentPadding = PaddingValues(0.dp)
                ) { Text(presentation.primaryCta, fontSize = 13.sp) }
            }
        }
        // Equal weights split the width left after the 14dp gap, so a lone card plus this spacer
        // keeps the card the same width as one in a full row.
        if (row.size == 1) Spacer(Modifier.weight(1f))
    }
}

/**
 * Message for an empty script list, suggesting a different search term.
 */
@Composable
internal fun HomeScreenEmpty() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("没有找到相关剧本", color = TextSecondary, fontSize = 15.sp)
        Text("换个关键词试试", color = TextTertiary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** 列表底部：加载中、连接失败（可重试）或等待登录 */
@Composable
internal fun HomeScreenFooter(viewModel: HomeViewModel, loginCompleted: Boolean, error: State<String?>, loading: State<Boolean>) {
    // Loading wins over an error, and an error with its retry button shows even before login; when
    // not loading, without an error and logged in, the column is empty.
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Reading error into a local lets the null check smart-cast it for Text.
        val message = error.value
        if (loading.value) {
            CircularProgressIndicator(Modifier.size(18.dp), color = AccentBlue, strokeWidth = 2.dp)
        } else if (message != null) {
            Text(message, color = TextTertiary, fontSize = 12.sp, textAlign = TextAlign.Center)
            // Retry calls reload directly, whether or not loginCompleted is true.
            TextButton(onClick = { viewModel.reload() }) { Text("重新加载") }
        } else if (!loginCompleted) {
            Text("正在连接…", color = TextTertiary, fontSize = 12.sp)
        }
    }
}

/** 横向列表里的剧本卡片，点开阅读剧本 */
@Composable
internal fun HomeScreenWorldItem(world: WorldScript, onReadScript: (String) -> Unit) {
    // Fixed at 220dp wide for a horizontal list; the whole card opens the reader and, unlike the
    // library row, it has no start button.
    Column(
        Modifier.width(220.dp).clip(RoundedCornerShape(18.dp)).background(CardBackground).clickable { onReadScript(world.id) }.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        WorldCardText(world, buildWorldPresentation(world))
    }
}

/** 首个剧本的大卡片：简介、标签、主线预览，以及开始与阅读两个按钮 */
@Composable
internal fun FeaturedStory(world: WorldScript, isLoggedIn: Boolean, onReadScript: () -> Unit, onExplore: () -> Unit) {
    // The badge falls back to 今日推荐; the start button calls onExplore rather than a per-world start
    // and stays disabled, labelled 正在连接…, until isLoggedIn, while the read button is always
    // enabled.
    val presentation = buildWorldPresentation(world)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).clip(RoundedCornerShape(24.dp)).background(CardBackground).border(1.dp, CardBorder, RoundedCornerShape(24.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(presentation.badge ?: "今日推荐", color = AccentBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(world.name, color = TextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // The description and tags lines are left out when the description is null or there are no
        // tags.
        world.description?.let { Text(it, color = TextSecondary, fontSize = 14.sp, lineHeight = 21.sp) }
        if (world.tags.isNotEmpty()) {
            Text(world.tags.joinToString(" · "), color = TextTertiary, fontSize = 12.sp)
        }
        Text(presentation.statsText, color = TextTertiary, fontSize = 12.sp)
        presentation.pathPreviewText?.let { Text(it, color = TextTertiary, fontSize = 12.sp) }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onExplore, enabled = isLoggedIn) { Text(if (isLoggedIn) presentation.primaryCta else "正在连接…") }
            OutlinedButton(onClick = onReadScript) { Text("阅读剧本") }
        }
    }
}

/**
 * Shared text block for the library and list cards. It emits its Texts straight into the caller's
 * Column, so spacing comes from that Column; the name is cut to one line and the description to
 * two, and the badge and capability lines only appear when present.
 */
@Composable
private fun WorldCardText(world: WorldScript, presentation: WorldPresentation) {
    presentation.badge?.let { Text(it, color = AccentBlue, fontSize = 11.sp) }
    Text(world.name, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    world.description?.let { Text(it, color = TextSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
    Text(presentation.statsText, color = TextTertiary, fontSize = 11.sp)
    presentation.capabilityText?.let { Text(it, color = TextTertiary, fontSize = 11.sp) }
}
