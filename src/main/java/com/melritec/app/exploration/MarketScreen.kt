/*
 * Draws the night-market exploration screen: it collects the model's `ui` state and the stored
 * preferences, and turns taps, back presses, speech results and panel choices into model calls.
 * Preferences reach the model through `configure`, and the lifecycle observer keeps the model's
 * foreground flag in step with whether the screen is visible. The local flags `panel`,
 * `voicePending` and `restart` decide which overlay covers the main column. Opening any panel or
 * starting voice input pauses the model first. Closing through `closePanel` resumes it, so the two
 * helpers should stay paired.
 */
package com.melritec.app.exploration

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.preferences.ReadingPreferences
import com.melritec.app.ui.components.JourneyAbilities
import com.melritec.app.ui.components.RitualCanvas
import com.melritec.app.ui.components.SpeechSpeedPicker
import com.melritec.app.ui.theme.DarkBackground
import com.melritec.app.ui.theme.TextPrimary
import com.melritec.app.ui.theme.TextSecondary
import com.melritec.app.ui.theme.TextTertiary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketScreen(
    preferences: AppPreferences,
    onBack: () -> Unit,
    model: MarketViewModel = viewModel()
) {
    // Every emission from the model recomposes the whole screen, so flags read below, such as
    // `paused`, `ritual` and `world`, always reflect the latest state.
    val ui by model.ui.collectAsState()
    val prefs by preferences.state.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A null value means no sheet is shown. The values "map", "command" and "abilities" pick their
    // own sheet content, and any other non-null string, such as "menu", falls to the `else`
    // branch.
    var panel by remember { mutableStateOf<String?>(null) }
    var input by remember { mutableStateOf("") }
    var showText by remember { mutableStateOf(true) }
    var restart by remember { mutableStateOf(false) }
    // Stays true while the speech recognizer activity is in front, so the pause dialog does not
    // appear over it even though `startVoice` has paused the model.
    var voicePending by remember { mutableStateOf(false) }
    // The callback clears `voicePending` whatever the outcome. Only a RESULT_OK result passes its
    // first transcript to `voiceResult`. Nothing here resumes the model after a cancel, so the
    // pause dialog can then show.
    val recognition = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        voicePending = false
        if (result.resultCode == Activity.RESULT_OK) {
            result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.let(model::voiceResult)
        }
    }

    // Keyed on the preferences value, so each change to the stored preferences, including those
    // made from the menu sheet, re-runs `configure`.
    LaunchedEffect(prefs) { model.configure(prefs) }
    // Keyed on the lifecycle, so a new owner removes the old observer and registers a new one.
    // Only ON_RESUME and ON_STOP change the flag, so it stays true between ON_PAUSE and ON_STOP.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> model.foreground(true)
                Lifecycle.Event.ON_STOP -> model.foreground(false)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Reports the current state at once, so the model's flag is correct before the next
        // lifecycle event arrives.
        model.foreground(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving the composition always reports background, even when no ON_STOP arrives
            // first.
            model.foreground(false)
        }
    }

    // Pauses before showing the sheet, so the world does not advance while the player reads a
    // panel.
    fun openPanel(name: String) {
        model.pause()
        panel = name
    }
    fun closePanel() {
        panel = null
        model.resume()
    }
    // Pauses and marks recognition as pending before launching. If `launch` throws, for example
    // because no activity handles the recognizer intent, the catch falls back to the typed-command
    // sheet and the model stays paused.
    fun startVoice() {
        model.pause()
        voicePending = true
        try {
            recognition.launch(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "往前走、左转、问问他、查看附近……")
            )
        } catch (_: Exception) {
            voicePending = false
            panel = "command"
        }
    }
    // Back is handled in priority order: an open panel closes and resumes the model, then an open
    // ritual closes. If the model is already paused, back leaves the screen; otherwise it pauses.
    // So while playing, the first press pauses and the second press leaves.
    BackHandler {
        when {
            panel != null -> { panel = null; model.resume() }
            ui.ritual != null -> model.closeRitual()
            ui.paused -> onBack()
            else -> model.pause()
        }
    }

    // May be null away from any landmark, so each use below supplies a fallback name.
    val place = NightMarket.nearby(ui.world)
    Box(Modifier.fillMaxSize().background(DarkBackground)) {
        if (prefs.illustrations) {
            // The art switches once the world has an ending.
            val art = if (ui.world.ending == null) "main.png" else "seal.png"
            AsyncImage(
                "file:///android_asset/nightmarket/$art",
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // A scrim that is dark at the top and bottom and clear in the middle, so the header and
        // transcript stay readable over the illustration.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(0.72f),
                            Color.Transparent,
                            Color.Black.copy(0.88f)
                        )
                    )
                )
        )

        // Landscape only when the width is strictly greater than the height; a square screen takes
        // the portrait layout.
        val landscape = LocalConfiguration.current.screenWidthDp >
            LocalConfiguration.current.screenHeightDp
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Pauses before leaving, so the world is not left running when the screen closes.
                TextButton({ model.pause(); onBack() }) { Text("返回") }
                Column(Modifier.weight(1f)) {
                    Text(
                        if (landscape) "纸城夜行 · ${place?.name ?: "街巷"}" else "纸城夜行 · 夜市",
                        fontSize = 18.sp,
                        color = TextPrimary
                    )
                    Text(NightMarket.objective(ui.world), fontSize = 11.sp, color = TextSecondary)
                }
                TextButton({ openPanel("menu") }) { Text("设置") }
            }

            if (!landscape) {
                val name = place?.name ?: "夜市街巷"
                // Adding 45 centres each 90-degree sector on a cardinal direction. For example,
                // heading 44 gives 89 / 90 → 0, the first entry; 46 gives 91 / 90 → 1; and 350
                // gives 395 % 360 = 35 → 0. The lookup assumes the heading is non-negative,
                // because a negative quotient would index outside the list.
                val direction = listOf("北", "东", "南", "西")[(((ui.world.heading + 45) % 360) / 90).toInt()]
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(name, fontSize = 24.sp, color = Color(0xFFEED19C))
                    Text("面向$direction", fontSize = 13.sp, color = TextSecondary, modifier = Modifier.padding(top = 8.dp))
                }
            }

            // The factory builds the control view once. `update` runs on each recomposition,
            // rebinding the callbacks and allowing input only when the model is not paused and no
            // ritual is open.
            AndroidView(
                factory = ::MarketControls,
                modifier = Modifier.fillMaxWidth().weight(1f),
                // Detach the view from the model once it leaves the composition
                onRelease = {
                    it.cancelInput()
                    it.onControl = { _, _ -> }
                    it.onAction = {}
                },
                update = {
                    it.setActive(!ui.paused && ui.ritual == null)
                    it.onControl = model::control
                    it.onAction = model::act
                }
            )

            // The transcript is height-capped per orientation and scrolls inside that cap instead
            // of pushing the buttons off screen.
            if (showText) {
                Text(
                    ui.text,
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = if (landscape) 64.dp else 170.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                    color = TextPrimary,
                    fontSize = if (prefs.largeText) 20.sp else 16.sp,
                    lineHeight = 22.sp
                )
            }

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Actions that act on the world are disabled while paused. The map and text-toggle
                // buttons stay enabled because they do not send anything to the model.
                TextButton(onClick = model::listen, enabled = !ui.paused) { Text("查看") }
                TextButton(onClick = { model.act("talk") }, enabled = !ui.paused) { Text("交谈") }
                TextButton(onClick = { model.act("use") }, enabled = !ui.paused) { Text("使用") }
                TextButton(onClick = { model.act("cast") }, enabled = !ui.paused) { Text("灌注") }
                if (landscape) {
                    TextButton({ openPanel("map") }) { Text("地图") }
                    TextButton({ showText = !showText }) { Text(if (showText) "收起文字" else "显示文字", color = TextSecondary) }
                }
            }
            // Only portrait has a voice button in the main rows; in landscape, voice input is
            // reached through the menu sheet.
            if (!landscape) Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                TextButton({ startVoice() }, enabled = !ui.paused) { Text("语音") }
                TextButton({ openPanel("map") }) { Text("地图") }
                TextButton({ showText = !showText }) { Text(if (showText) "收起文字" else "显示文字", color = TextSecondary) }
            }
            Text(
                "左手上下行走 · 右手左右转向 / 轻点查看 / 按住交谈",
                Modifier.align(Alignment.CenterHorizontally).padding(bottom = 8.dp),
                fontSize = 10.sp,
                color = TextTertiary
            )
        }

        // Shown only when nothing else covers the screen. The empty dismiss handler means the
        // player must pick resume or leave; the leave button calls `onBack` without resuming.
        if (ui.paused && panel == null && !voicePending) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = { TextButton(model::resume) { Text("继续") } },
                dismissButton = { TextButton(onBack) { Text("返回图书馆") } },
                title = { Text("已暂停") },
                text = { Text("夜市会在这里等你。") }
            )
        }
        // Dismissing the sheet by swipe or scrim tap goes through `closePanel`, so the model
        // resumes.
        if (panel != null) {
            ModalBottomSheet(
                onDismissRequest = ::closePanel,
                containerColor = DarkBackground
            ) {
                Column(
                    Modifier.fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    when (panel) {
                        "map" -> {
                            Text("夜市街图", fontSize = 22.sp)
                            // Closes the sheet and resumes the model before setting the beacon on
                            // the chosen target.
                            MarketMap(ui.world, ui.beacon) { target ->
                                closePanel()
                                model.beacon(target)
                            }
                        }
                        "command" -> {
                            Text("想怎么做？", fontSize = 22.sp)
                            // The entry is cut to 120 characters as it is typed, which bounds what
                            // `command` receives.
                            OutlinedTextField(
                                input,
                                { input = it.take(120) },
                                Modifier.fillMaxWidth(),
                                label = { Text("方向、对象或你的举动") }
                            )
                            // The text is copied before the field is cleared. Then the sheet
                            // closes and the model resumes before the command is sent.
                            Button({
                                val command = input
                                input = ""
                                closePanel()
                                model.command(command)
                            }) { Text("确定") }
                        }
                        "abilities" -> JourneyAbilities(ui.world.abilities)
                        else -> {
                            Text("行囊与旅程", fontSize = 22.sp)
                            Text(
                                NightMarket.inventory(ui.world).joinToString(" · ").ifEmpty { "袖口还是空的，先去附近看看。" },
                                color = TextSecondary
                            )
                            // The landmark total is fixed at 5 here, independent of the world
                            // data.
                            Text("已走到 ${ui.world.discovered.size} / 5 处地标", fontSize = 12.sp, color = TextTertiary)
                            // Switching the panel value directly keeps the model paused, because
                            // `closePanel` is not called.
                            TextButton({ panel = "abilities" }) { Text("我的能力") }
                            TextButton({ closePanel(); model.act("rest") }) { Text("歇息，明天再来") }
                            TextButton({ closePanel(); model.help() }) { Text("刷新提示") }
                            TextButton({ closePanel(); model.replay() }) { Text("重播全部内容") }
                            TextButton({ showText = !showText }) { Text(if (showText) "隐藏文字" else "显示文字") }
                            // Clears the panel without resuming, then `startVoice` pauses again
                            // and launches. If the launch fails, the panel returns as "command".
                            TextButton({ panel = null; startVoice() }) { Text("语音指令") }
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text("环境声音", Modifier.weight(1f))
                                // Writes a changed copy of the preferences. The new value flows
                                // back through `preferences.state` and triggers the `configure`
                                // effect above.
                                Switch(prefs.ambience, { preferences.update(prefs.copy(ambience = it)) })
                            }
                            TextButton({ panel = "command" }) { Text("文字指令") }
                            SpeechSpeedPicker(prefs.speechSpeed) { preferences.update(prefs.copy(speechSpeed = it)) }
                            Text("这段夜市可离线探索，进度保存在这台手机。", fontSize = 12.sp, color = TextTertiary)
                            // Only raises the flag; the restart itself waits for confirmation in
                            // the dialog below.
                            TextButton({ restart = true }) { Text("重新开始") }
                        }
                    }
                    // Shown under every panel, so each sheet can be closed through `closePanel`.
                    TextButton(::closePanel) { Text("继续探索") }
                }
            }
        }
        // Confirming clears the flag and the panel directly, then asks the model to restart.
        // Dismissing only clears the flag.
        if (restart) {
            AlertDialog(
                onDismissRequest = { restart = false },
                confirmButton = {
                    TextButton({ restart = false; panel = null; model.restart() }) { Text("清空行囊") }
                },
                dismissButton = { TextButton({ restart = false }) { Text("再想想") } },
                title = { Text("重新开始？") },
                text = { Text("行囊和旅程进度都会被清空。") }
            )
        }
        // Drawn last in the Box, so it lies over the main column. While a ritual is open, the
        // controls view is inactive and back closes the ritual first.
        ui.ritual?.let { ritual ->
            RitualCanvas(
                opportunity = ritual,
                onClose = model::closeRitual,
                onSubmit = model::cast,
                onGuide = model::ritualGuide,
                onStopGuide = model::stopSpeech
            )
        }
    }
}
