/*
 * Builds two full-screen Compose pages, settings and account, on a shared scaffold with a back
 * button and a title. Both pages read `AppPreferences.state` as Compose state and write changes
 * back through `preferences.update`. The settings page sets up the haptic and sound helpers once,
 * then stacks labelled groups whose contents get the preferences object and the current snapshot.
 * The account page edits a local nickname draft that is only stored when the save button is
 * pressed, and it shows a short guest code read straight from shared preferences.
 */
package com.melritec.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melritec.app.R
import com.melritec.app.audio.scene.UISoundBank
import com.melritec.app.interaction.HapticHelper
import com.melritec.app.preferences.AppPreferences
import com.melritec.app.ui.theme.AccentBlue
import com.melritec.app.ui.theme.DarkBackground
import com.melritec.app.ui.theme.DarkSurface
import com.melritec.app.ui.theme.TextSecondary
import com.melritec.app.ui.theme.TextTertiary
import com.melritec.app.update.AppUpdateViewModel

/**
 * The body is one `LazyColumn` item that holds a plain `Column`, so the whole page scrolls as a
 * single block. The `Column` adds no spacing between children, so each caller sets its own gaps.
 */
@Composable
private fun Page(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Scaffold(topBar = {
        Row(
            Modifier.statusBarsPadding().fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onBack) { BackLabel() }
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }, containerColor = DarkBackground) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(24.dp, 18.dp)) {
            item { Column { content() } }
        }
    }
}

/**
 * Puts a small caption above a rounded surface. The surface's children are padded by 18dp and
 * separated by 20dp.
 */
@Composable
private fun SettingsGroup(label: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = TextTertiary, fontSize = 11.sp, letterSpacing = 1.sp)
        Surface(shape = RoundedCornerShape(18.dp), color = DarkSurface, tonalElevation = 0.dp) {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(20.dp), content = content)
        }
    }
}

@Composable
fun SettingsScreen(preferences: AppPreferences, appUpdateViewModel: AppUpdateViewModel, onBack: () -> Unit) {
    // Each new value from `preferences.state` recomposes the groups, and every group reads the same
    // state.
    val current = preferences.state.collectAsState()
    val context = LocalContext.current
    // The `Unit` key makes both init calls run once, when the screen enters composition.
    // Leaving the screen stops UI sounds and haptics (stopFeedbackOnDispose).
    DisposableEffect(Unit) {
        HapticHelper.init(context)
        UISoundBank.init(context)
        stopFeedbackOnDispose()
    }
    Page("设置", onBack) {
        Column {
            Text("调到你的节奏", fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
            Text("声音、触觉，与每一次选择。", color = TextTertiary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
        SettingsGroup("声音 / AUDIO") { AudioSettings(preferences, current) }
        SettingsGroup("触觉 / HAPTICS") { HapticSettingRows(preferences, current) }
        SettingsGroup("游玩 / PLAY") { PreferenceSwitches(preferences, current) }
        SettingsGroup("应用 / APP") { UpdateControl(appUpdateViewModel) }
    }
}

/**
 * The text column takes `weight(1f)`, so it fills the space left over and the switch stays at the
 * right edge. Long subtitles wrap instead of pushing the switch aside.
 */
@Composable
internal fun PreferenceSwitch(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = TextTertiary, fontSize = 11.sp, lineHeight = 17.sp)
        }
        // The switch's state comes from the caller. It shows only the `checked` value passed in
        // and reports toggles through `onChange`.
        Switch(checked, onChange)
    }
}

@Composable
fun AccountScreen(preferences: AppPreferences, onBack: () -> Unit) {
    val current by preferences.state.collectAsState()
    // The draft starts from the nickname stored at first composition. Later preference emissions
    // do not overwrite it, and it survives configuration changes.
    var nickname by rememberSaveable { mutableStateOf(current.nickname) }
    // Plain `remember` resets this flag when the activity is recreated. Any edit also clears it,
    // so the label reflects only the latest save.
    var saved by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Only the last 8 characters of the stored guest code are shown
    val guestCode = remember { context.getSharedPreferences("wxgx_session", android.content.Context.MODE_PRIVATE).getString("guest_login_code", "")?.takeLast(8).orEmpty() }
    Page("账户", onBack) {
        BrandHeader()
        Text("你的旅人身份", style = MaterialTheme.typography.headlineMedium)
        Text("访客账户 · ${guestCode.ifEmpty { "连接中" }}", color = AccentBlue)
        Text("当前使用此设备上的访客身份。保留应用数据即可继续旅程；暂不支持账号绑定或跨设备登录。", color = TextSecondary, lineHeight = 24.sp)
        // Input is cut to 24 characters, so pasting 30 keeps only the first 24. Editing marks the
        // draft as unsaved.
        OutlinedTextField(nickname, { nickname = it.take(24); saved = false }, Modifier.fillMaxWidth(), label = { NicknameLabel() }, singleLine = true)
        // Saving stores a copy of the current snapshot with only the nickname replaced.
        // Whitespace-only drafts disable the button, but other drafts are passed on untrimmed
        // (AppPreferences.update trims them).
        Button(onClick = { preferences.update(current.copy(nickname = nickname)); saved = true }, enabled = nickname.isNotBlank()) { AccountButtonLabel(saved) }
    }
}

@Composable
private fun BackLabel() {
    Text("返回", color = TextSecondary)
}

@Composable
private fun BrandHeader() {
    Image(painterResource(R.drawable.ic_brand), contentDescription = null, modifier = Modifier.size(56.dp))
}

@Composable
private fun NicknameLabel() {
    Text("昵称")
}

// Shows 已保存 until the draft is edited again.
@Composable
private fun AccountButtonLabel(saved: Boolean) {
    Text(if (saved) "已保存" else "保存昵称")
}
