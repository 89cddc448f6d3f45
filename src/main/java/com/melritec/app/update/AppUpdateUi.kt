/*
 * Compose UI for the in-app update flow: a button opens a dialog that shows the view model's
 * update state and offers the next step, such as check, download, cancel, install or retry.
 * Installing goes through installVerified, which fetches a verified install intent in a coroutine
 * and hands it to the system through an activity-result launcher. That launcher's callback clears
 * the handoff flag. When install permission is missing, the settings screen is opened first, and
 * the install continues on return only if canInstall then reports true. Shared MutableState flags
 * link these steps, and while a handoff runs they block both dismissing the dialog and a second
 * install.
 */
package com.melritec.app.update

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AppUpdateControl(model: AppUpdateViewModel) {
    val state by model.state.collectAsState()
    // The open dialog and a pending permission request use rememberSaveable, so they survive
    // activity recreation. The error text and handoff flag use plain remember, so recreation
    // resets them.
    val dialog = rememberSaveable { mutableStateOf(false) }
    val waitingForPermission = rememberSaveable { mutableStateOf(false) }
    val launchError = remember { mutableStateOf<String?>(null) }
    val handoffInProgress = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val installerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any installer result, including the user backing out, clears the flag and re-enables the
        // install and close buttons.
        handoffInProgress.value = false
    }
    // Returning from the install-permission settings screen: install if the permission was granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A result is acted on only if this UI asked for the permission. The flag is cleared
        // before installing, so a repeated callback cannot start a second install.
        if (waitingForPermission.value) {
            waitingForPermission.value = false
            if (model.canInstall()) {
                installVerified(scope, handoffInProgress, launchError, installerLauncher, model)
            } else launchError.value = "尚未允许安装，请授权后重试。"
        }
    }

    // A check starts only from Idle. Reopening the dialog after a check has finished or failed
    // keeps the existing state instead of checking again.
    TextButton(onClick = { dialog.value = true; if (state is UpdateState.Idle) model.check() }) {
        Text(if (state is UpdateState.Available || state is UpdateState.Ready) "发现新版本" else "版本与更新")
    }
    if (dialog.value) {
        AlertDialog(
            onDismissRequest = { if (!handoffInProgress.value) dialog.value = false },
            title = { Text("版本与更新") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("当前版本 1.11.0（15）")
                    Text("启动时自动检查新版，冒险进度会保留。")
                    when (val current = state) {
                        UpdateState.Idle -> Text("可以检查是否有新版本。")
                        UpdateState.Checking -> Text("正在检查更新…")
                        UpdateState.Current -> Text("已是最新版本")
                        is UpdateState.Available -> {
                            // The size is rounded down to whole mebibytes by integer division. For
                            // example, 5,767,168 bytes shows as 5 MB, and anything under 1,048,576
                            // bytes shows as 0 MB.
                            Text("新版本 ${current.artifact.versionName} · ${current.artifact.sizeBytes / 1024 / 1024} MB")
                            Text(current.artifact.releaseNotes)
                        }
                        is UpdateState.Downloading -> {
                            Text("正在下载 ${current.percent}%")
                            // The percent value is mapped to the indicator's 0 to 1 range, so 45
                            // becomes 0.45.
                            LinearProgressIndicator(progress = { current.percent / 100f }, modifier = Modifier.fillMaxWidth())
                        }
                        is UpdateState.Ready -> Text("${current.artifact.versionName} 已下载并校验，可以安装。")
                        is UpdateState.Failed -> Text(current.message)
                    }
                    // The launch error appears under every state. It is cleared only when
                    // installVerified starts a new handoff.
                    launchError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                when (val current = state) {
                    is UpdateState.Available -> TextButton({ model.download(current.artifact) }) { Text("下载") }
                    is UpdateState.Downloading -> TextButton({ model.cancel() }) { Text("取消下载") }
                    is UpdateState.Ready -> TextButton(
                        { if (model.canInstall()) installVerified(scope, handoffInProgress, launchError, installerLauncher, model)
                        else { waitingForPermission.value = true; runCatching { permissionLauncher.launch(model.permissionIntent()) }
                            .onFailure { waitingForPermission.value = false; launchError.value = "无法打开安装权限设置" } } },
                        enabled = !handoffInProgress.value,
                    ) { Text(if (handoffInProgress.value) "正在交给系统" else "安装") }
                    is UpdateState.Failed -> TextButton({ model.retry() }) { Text("重试") }
                    // The button is disabled while checking, so a second check cannot start on top
                    // of the running one.
                    UpdateState.Checking -> TextButton({}, enabled = false) { Text("检查中") }
                    else -> TextButton({ model.check() }) { Text("检查更新") }
                }
            },
            dismissButton = { TextButton({ dialog.value = false }, enabled = !handoffInProgress.value) { Text("关闭") } },
        )
    }
}

// Fetches the verified install intent and hands it to the system installer; ignored while a handoff is running.
private fun installVerified(
    scope: CoroutineScope,
    handoffInProgress: MutableState<Boolean>,
    launchError: MutableState<String?>,
    installerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    model: AppUpdateViewModel,
) {
    // This guard catches a second tap that arrives before recomposition has disabled the install
    // button, and a permission result that arrives during a handoff.
    if (handoffInProgress.value) return
    handoffInProgress.value = true
    launchError.value = null
    scope.launch {
        // The intent is fetched inside the coroutine, so a failure from fetching it or from
        // launching it lands in the handlers below. A cancellation is rethrown so that a cancelled
        // scope is not shown as an install error.
        try { installerLauncher.launch(model.verifiedInstallIntent()) }
        catch (cancellation: CancellationException) { throw cancellation }
        catch (failure: Exception) {
            // Clearing the flag re-enables install and close. A failure without a message falls
            // back to a generic text.
            handoffInProgress.value = false
            launchError.value = failure.message ?: "无法打开系统安装器"
        }
    }
}
