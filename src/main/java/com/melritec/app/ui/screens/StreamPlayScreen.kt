/*
 * Renders the in-story play screen by collecting the controller's state flows and the preference
 * state into Compose state. It draws the scene illustration or a text placeholder, top and bottom
 * control overlays, several bottom sheets and a pause dialog. Gestures, voice, menu choices and
 * accelerometer readings are sent back to the controller. Effects tie the controller to the
 * lifecycle, the accelerometer, the window's keep-screen-on flag and preference changes, and each
 * effect undoes its work on dispose. While a ritual is present, the overlays and zone hint are
 * hidden and RitualCanvas is drawn over everything.
 */
package com.melritec.app.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melritec.app.interaction.ScenePhase
import com.melritec.app.interaction.StreamPlayController
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.ui.components.JourneyAbilities
import com.melritec.app.ui.components.RitualCanvas
import com.melritec.app.ui.components.SpeechSpeedPicker
import com.melritec.app.ui.components.TouchZoneGuide
import com.melritec.app.ui.components.gestureDetector
import com.melritec.app.ui.theme.CardBorder
import com.melritec.app.ui.theme.DarkBackground
import com.melritec.app.ui.theme.DarkSurface
import com.melritec.app.ui.theme.TextPrimary
import com.melritec.app.ui.theme.TextSecondary
import com.melritec.app.ui.theme.TextTertiary

/**
 * The controller defaults to viewModel(), so it is scoped to the nearest ViewModelStoreOwner
 * rather than to this composition. worldId drives startPlaying and resets the displayed
 * illustration, so changing it restarts both.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StreamPlayScreen(
    worldId: String,
    worldName: String,
    preferences: AppPreferences,
    controller: StreamPlayController = viewModel(),
    onBack: () -> Unit
) {
    val phase by controller.scenePhase.collectAsState()
    val narrative by controller.narrativeText.collectAsState()
    val prompt by controller.actionPromptText.collectAsState()
    val choices by controller.choices.collectAsState()
    val place by controller.place.collectAsState()
    val sceneImage by controller.sceneImage.collectAsState()
    val spellcastingActive by controller.isSpellcastingActive.collectAsState()
    val ritual by controller.ritual.collectAsState()
    val abilities by controller.abilities.collectAsState()
    val latestArtifactName by controller.latestArtifactName.collectAsState()
    val recordingVoice by controller.isVoiceRecording.collectAsState()
    val voicePartial by controller.voicePartialText.collectAsState()
    val paused by controller.showPauseMenu.collectAsState()
    val prefs by preferences.state.collectAsState()
    val zoneHint by controller.zoneHint.collectAsState()
    val context = LocalContext.current
    // These sheet and overlay flags use rememberSaveable, so an open sheet or hidden controls
    // survive a configuration change; the image-loading state below uses plain remember and starts
    // over.
    var showPanel by rememberSaveable { mutableStateOf(false) }
    var showZones by rememberSaveable { mutableStateOf(false) }
    var showAbilities by rememberSaveable { mutableStateOf(false) }
    var showStoryText by rememberSaveable { mutableStateOf(false) }
    var showSpeechSpeed by rememberSaveable { mutableStateOf(false) }
    var controlsVisible by rememberSaveable { mutableStateOf(true) }
    // Holds the last URL that loaded successfully, drawn beneath any newer request. Keying on
    // worldId clears it on a world switch, so the previous world's picture never shows under the
    // new one.
    var visibleImageUrl by remember(worldId) { mutableStateOf<String?>(null) }
    var imageLoadFailed by remember { mutableStateOf(false) }
    // Part of the key for the loading AsyncImage; bumping it discards that composable and issues a
    // fresh request even when the URL is unchanged.
    var imageAttempt by remember { mutableIntStateOf(0) }
    // The onSuccess/onError callbacks are captured when their AsyncImage is composed. These
    // wrappers let them read the URL and illustration setting current when the load finishes, so a
    // late result for a superseded URL, or one arriving after illustrations were turned off,
    // changes nothing.
    val currentImageUrl = rememberUpdatedState(sceneImage.imageUrl)
    val imagesEnabled = rememberUpdatedState(prefs.illustrations)

    // Any new phase or place brings hidden controls back, so the player sees the new options.
    LaunchedEffect(phase, place) { controlsVisible = true }
    // Dropping the last image when illustrations go off makes the placeholder show, and
    // re-enabling waits for a fresh load instead of reusing a stale picture.
    LaunchedEffect(prefs.illustrations) { if (!prefs.illustrations) visibleImageUrl = null }

    // The result callback is empty, so granting the permission does not start recording; the
    // player has to begin voice input again.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Voice is refused while paused, during a ritual, or mid-transition. Otherwise RECORD_AUDIO is
    // checked on every call and either recording starts or the permission prompt is launched.
    fun startVoice() {
        if (paused || ritual != null || phase == ScenePhase.TRANSITIONING) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) controller.startVoiceInput()
        else micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The controller releases everything itself in onCleared, when its owner is destroyed.
    DisposableEffect(lifecycle, controller) { observeLifecycle(lifecycle, controller) }

    // Keyed on the controller only, so the listener is registered once and removed on dispose.
    // lastUpdate lives in this closure; each event passes it to handleMotion and stores what comes
    // back, so the controller decides how the timestamp advances.
    DisposableEffect(controller) {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        var lastUpdate = 0L
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) { lastUpdate = controller.handleMotion(event, lastUpdate) }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        onDispose { manager.unregisterListener(listener) }
    }

    // Runs once per worldId, not on every recomposition.
    LaunchedEffect(worldId) { controller.startPlaying(worldId) }
    // The whole preference object is the key, so changing any single setting reapplies all of
    // them.
    LaunchedEffect(prefs) { controller.applyPreferences(prefs) }
    // Keyed on keepAwake: toggling it disposes the old effect, which clears the flag, then adds it
    // again only when true. If the context is not an Activity, window is null and nothing is set.
    DisposableEffect(prefs.keepAwake) {
        val window = (context as? Activity)?.window
        if (prefs.keepAwake && window != null) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    // BoxWithConstraints supplies maxHeight, which caps the bottom panel further down.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color(0xFF121719))) {
        // A local copy of ritual gives one stable value for this whole block and allows the null
        // checks below.
        val currentRitual = ritual
        // Touch zones are only offered while enabled in settings, not paused and with no ritual
        // open.
        val supportsTouchZones = prefs.touchZones && !paused && currentRitual == null

        // Gestures are ignored while a ritual is present. Voice start and stop are ignored while
        // spellcasting is active, but cancel always reaches the controller.
        Box(
            modifier = Modifier.fillMaxSize().gestureDetector(
                { gesture ->
                    if (ritual == null) {
                        // A "tap" only toggles local control visibility; every other gesture
                        // string goes to the controller.
                        if (gesture == "tap") controlsVisible = !controlsVisible else controller.handleGesture(gesture)
                    }
                },
                false,
                controller::handleTrace,
                { if (!spellcastingActive) startVoice() },
                { if (!spellcastingActive) controller.stopVoiceInput() },
                controller::cancelVoiceInput,
                supportsTouchZones,
                controller::previewZone,
                controller::tapZone
            )
        ) {
            // Two layers: the last loaded image underneath, and the pending request on top. The
            // new one crossfades in over 500 ms without a blank frame.
            if (prefs.illustrations) {
                visibleImageUrl?.let { imageUrl ->
                    AsyncImage(model = imageUrl, contentDescription = "场景背景", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                // Example: visible is A and requested is B, so both are drawn; once B succeeds,
                // visible becomes B, this condition turns false, and only the base layer remains.
                val requested = sceneImage.imageUrl
                if (requested != null && requested != visibleImageUrl) {
                    // A new key pair (new URL or a retry) creates a fresh AsyncImage, and so a
                    // fresh request.
                    key(requested, imageAttempt) {
                        AsyncImage(
                            model = ImageRequest.Builder(context).data(requested).crossfade(500).build(),
                            contentDescription = "当前场景",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            onSuccess = {
                                if (imagesEnabled.value && currentImageUrl.value == requested) {
                                    visibleImageUrl = requested
                                    imageLoadFailed = false
                                }
                            },
                            onError = {
                                if (imagesEnabled.value && currentImageUrl.value == requested) {
                                    // On error the last good image stays visible; the flag makes
                                    // the top overlay offer a retry.
                                    imageLoadFailed = true
                                }
                            }
                        )
                    }
                }
            }
            // Placeholder whenever nothing has loaded yet, including the whole time illustrations
            // are off.
            if (visibleImageUrl == null) {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(36.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Falls back to the world name while the controller has no place text.
                    Text(place.ifBlank { worldName }, color = Color.White.copy(alpha = 0.8f), fontSize = 22.sp, lineHeight = 32.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(if (prefs.illustrations) "场景正在展开" else "听声游玩", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
                }
            }
        }

        // The guide needs the user's toggle from the menu as well as the setting, and stays hidden
        // during a ritual.
        if (showZones && prefs.touchZones && currentRitual == null) TouchZoneGuide()
        // The zone hint only appears while choices are awaited (READY) and no ritual is open.
        if (zoneHint.isNotBlank() && currentRitual == null && phase == ScenePhase.READY) {
            Text(zoneHint, color = Color.White, fontSize = 12.sp, modifier = Modifier.align(Alignment.Center).padding(top = 100.dp).background(DarkBackground.copy(alpha = 0.85f), RoundedCornerShape(12.dp)).padding(horizontal = 18.dp, vertical = 12.dp))
        }

        // During a ritual neither the overlays nor the restore button below are drawn.
        if (controlsVisible && currentRitual == null) {
            Column(
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.65f), Color.Transparent))).statusBarsPadding().padding(horizontal = 10.dp).padding(bottom = 24.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text("返回", color = Color.White) }
                    Text(place.ifBlank { worldName }, modifier = Modifier.weight(1f).padding(horizontal = 4.dp), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { showSpeechSpeed = true }) { Text("${prefs.speechSpeed}x", color = Color.White) }
                    TextButton(onClick = { showPanel = true }) { Text("菜单", color = Color.White) }
                }
                // Shown when the controller reports "failed" or the local load errored. Retry
                // bumps imageAttempt to remount the loader, clears the local flag and asks the
                // controller to load the illustration again.
                if (prefs.illustrations && (sceneImage.status == "failed" || imageLoadFailed)) {
                    Row(modifier = Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("场景画面暂未更新", modifier = Modifier.weight(1f), color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
                        TextButton(onClick = {
                            imageAttempt += 1
                            imageLoadFailed = false
                            controller.loadIllustration(true)
                        }) { Text("重试", color = Color.White) }
                    }
                } else if (prefs.illustrations && sceneImage.status == "pending") {
                    // The wording depends on whether any image has been shown yet.
                    Text(if (visibleImageUrl == null) "正在准备场景" else "下一幅场景准备中", modifier = Modifier.padding(start = 16.dp), color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
                }
            }

            // Capped at 48% of the screen height and scrollable inside, so long narrative and many
            // choices cannot cover the whole scene.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f), Color.Black.copy(alpha = 0.82f)))).navigationBarsPadding().padding(horizontal = 24.dp).padding(top = 44.dp, bottom = 16.dp).heightIn(max = maxHeight * 0.48f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // While recording, the partial transcript replaces the narrative; an empty partial
                // shows the listening prompt instead.
                if (recordingVoice) {
                    Text(voicePartial.ifEmpty { "正在听，松手后发送" }, color = Color.White, fontSize = 17.sp)
                } else if (narrative.isNotBlank()) {
                    // Truncated to 2 lines in READY, when choices follow, and 3 otherwise; the
                    // full text is in the story-text sheet.
                    Text(narrative, color = Color.White.copy(alpha = 0.95f), fontSize = if (prefs.largeText) 21.sp else 17.sp, lineHeight = if (prefs.largeText) 31.sp else 26.sp, maxLines = if (phase == ScenePhase.READY) 2 else 3, overflow = TextOverflow.Ellipsis)
                }
                if (phase == ScenePhase.READY) {
                    if (latestArtifactName.isNotBlank()) {
                        Text("✦ $latestArtifactName · 已获得", color = Color(0xFFFFD17C), fontSize = 13.sp)
                    }
                    // Each choice sends its intent, not its label, to the controller; buttons are
                    // disabled while paused.
                    choices.forEach { choice ->
                        OutlinedButton(
                            onClick = { controller.choose(choice.intent) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = !paused,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.Black.copy(alpha = 0.22f), contentColor = Color.White),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.3f))
                        ) {
                            Text(choice.label, fontSize = if (prefs.largeText) 17.sp else 15.sp)
                        }
                    }
                    // With no choices offered in READY, a single continue button stands in.
                    if (choices.isEmpty()) {
                        TextButton(onClick = controller::continueStory) { Text("继续", color = Color.White) }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Status row: spinner while transitioning, skip while narrating, otherwise a
                    // prompt to choose.
                    if (phase == ScenePhase.TRANSITIONING) {
                        CircularProgressIndicator(modifier = Modifier.size(12.dp), color = Color.White.copy(alpha = 0.6f), strokeWidth = 1.dp)
                        Text("  故事继续中", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
                    } else if (phase == ScenePhase.NARRATING) {
                        TextButton(onClick = controller::skipNarration, contentPadding = PaddingValues(end = 12.dp)) { Text("跳过", color = Color.White) }
                    } else {
                        Text("选择下一步", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    TextButton(onClick = { controlsVisible = false }) { Text("隐藏", color = Color.White) }
                }
            }
        } else if (currentRitual == null) {
            TextButton(
                onClick = { controlsVisible = true },
                modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(12.dp).background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(4.dp))
            ) { Text("显示", color = Color.White) }
        }
    }

    // Each row closes this sheet before opening another, so at most one of these sheets is
    // normally open.
    if (showPanel) {
        ModalBottomSheet(onDismissRequest = { showPanel = false }, containerColor = DarkSurface) {
            Column(Modifier.fillMaxWidth().padding(24.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("游玩控制", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text("不离开故事，调整游玩方式。", color = TextTertiary, fontSize = 12.sp)
                MenuRow("我的能力", "修习 ${abilities.level} 级 · 法力 ${abilities.mana}/${abilities.maxMana}") { showPanel = false; showAbilities = true }
                MenuRow("故事文字", "查看刚刚听到的内容") { showPanel = false; showStoryText = true }
                if (prefs.touchZones) {
                    MenuRow(if (showZones) "隐藏触区" else "显示触区", "四周辨方向，中央确认") { showZones = !showZones; showPanel = false }
                }
                // The pause dialog below is not opened here; it appears when the controller's
                // showPauseMenu state becomes true.
                MenuRow("暂停故事", "准备好以后继续") { showPanel = false; controller.togglePauseMenu() }
                // Same toggle as a screen tap, reachable from the menu.
                TextButton(onClick = { showPanel = false; controlsVisible = !controlsVisible }) {
                    Text(if (controlsVisible) "隐藏操作" else "显示操作")
                }
            }
        }
    }

    if (showAbilities) {
        ModalBottomSheet(onDismissRequest = { showAbilities = false }, containerColor = DarkSurface) {
            Column(Modifier.fillMaxWidth().padding(24.dp).navigationBarsPadding()) {
                JourneyAbilities(abilities)
            }
        }
    }

    // Unlike the overlay, this sheet shows the narrative without a line limit, along with the
    // current action prompt.
    if (showStoryText) {
        ModalBottomSheet(onDismissRequest = { showStoryText = false }, containerColor = DarkBackground) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 32.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Text(place.ifBlank { worldName }, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                Text(narrative.ifBlank { "故事正在开始。" }, color = TextPrimary, fontSize = if (prefs.largeText) 22.sp else 17.sp, lineHeight = if (prefs.largeText) 34.sp else 28.sp)
                if (prompt.isNotBlank()) Text(prompt, color = TextSecondary, lineHeight = 24.sp)
                HorizontalDivider(color = CardBorder)
                // The help text matches the current input mode, touch zones or swipe gestures.
                Text(if (prefs.touchZones) "轻触左、右、上、下区域辨认方向；轻点中央或上滑确认。双击跳过朗读，长按说话。" else "轻点画面隐藏或显示操作；左右滑动选择方向，上滑确认，双击跳过朗读。长按说话，松手发送。", color = TextTertiary, fontSize = 13.sp, lineHeight = 22.sp)
            }
        }
    }

    if (showSpeechSpeed) {
        ModalBottomSheet(onDismissRequest = { showSpeechSpeed = false }, containerColor = DarkBackground) {
            Column(Modifier.fillMaxWidth().padding(24.dp).navigationBarsPadding()) {
                // The speed is written back through preferences.update; the new state flows into
                // prefs, which reruns applyPreferences above.
                SpeechSpeedPicker(prefs.speechSpeed, { value -> preferences.update(prefs.copy(speechSpeed = value)) })
                TextButton(onClick = { showSpeechSpeed = false }, modifier = Modifier.align(Alignment.End)) { Text("完成") }
            }
        }
    }

    // Dismissing the dialog calls togglePauseMenu, the same as the confirm button; leaving calls
    // onBack without toggling.
    if (paused) {
        AlertDialog(
            onDismissRequest = controller::togglePauseMenu,
            confirmButton = { TextButton(onClick = controller::togglePauseMenu) { Text("继续") } },
            dismissButton = { TextButton(onClick = onBack) { Text("离开") } },
            title = { Text("故事已暂停") }
        )
    }

    val opportunity = ritual
    if (opportunity != null) {
        // Keying on world and ritual id gives each new ritual a fresh RitualCanvas with none of
        // the previous one's remembered state.
        key(worldId, opportunity.id) {
            RitualCanvas(
                opportunity,
                controller::closeRitual,
                controller::castRitual,
                controller::speakRitualGuide,
                controller::stopRitualGuide
            )
        }
    }
}

// Pauses the controller when the screen goes to the background.
private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle,
    controller: StreamPlayController,
): DisposableEffectResult {
    // Only ON_STOP is handled; nothing is called when the screen returns to the foreground.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) controller.pauseForBackground()
    }
    lifecycle.addObserver(observer)
    // The effect is keyed on lifecycle and controller, so a change to either removes this observer
    // and registers a new one.
    return onDispose { lifecycle.removeObserver(observer) }
}
