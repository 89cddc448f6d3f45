/*
 * Drives an app self-update through a StateFlow of UpdateState. check compares the repository's
 * latest release with the installed version code, and download fetches an artifact while
 * publishing its progress. verifiedInstallIntent then re-hashes the ready file before asking the
 * repository for an install intent. Only one check or download runs at a time, tracked in job. A
 * generation counter shared by cancel, onCleared and the progress callback stops a cancelled
 * download from writing progress.
 */
package com.melritec.app.update

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = UpdateRepository(app)
    private val mutable = MutableStateFlow<UpdateState>(UpdateState.Idle)
    private var job: Job? = null
    /**
     * Read from the progress callback and bumped by cancel and onCleared.
     */
    @Volatile private var generation = 0

    val state: StateFlow<UpdateState> = mutable.asStateFlow()

    init { check() }

    fun check() {
        // Returning early here keeps the init call or a repeat call from restarting a running job
        // or throwing away an already downloaded file.
        if (job?.isActive == true || mutable.value is UpdateState.Ready) return
        job = viewModelScope.launch {
            mutable.value = UpdateState.Checking
            try {
                // Stops a check that was cancelled while waiting from overwriting the state set by
                // cancel.
                val release = repository.check(); coroutineContext.ensureActive()
                val installed = getApplication<Application>().let { PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0)) }
                mutable.value = when {
                    // Releases at or below the installed version code count as current.
                    release.versionCode <= installed -> UpdateState.Current
                    release.minSdk > Build.VERSION.SDK_INT -> UpdateState.Failed("新版需要更高版本的 Android 系统")
                    else -> UpdateState.Available(release)
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                coroutineContext.ensureActive()
                mutable.value = UpdateState.Failed(e.message ?: "检查更新失败")
            }
        }
    }

    fun download(artifact: UpdateArtifact) {
        if (job?.isActive == true) return
        // Captured before launch, so once cancel bumps generation this download's progress
        // callbacks no longer match it.
        val epoch = generation
        job = viewModelScope.launch {
            mutable.value = UpdateState.Downloading(artifact, 0)
            try {
                // Progress from a cancelled download (older generation) is ignored
                val file = repository.download(artifact) { if (epoch == generation) mutable.value = UpdateState.Downloading(artifact, it) }
                coroutineContext.ensureActive()
                mutable.value = UpdateState.Ready(artifact, file)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                coroutineContext.ensureActive()
                mutable.value = UpdateState.Failed(e.message ?: "下载失败", artifact)
            }
        }
    }

    /**
     * A download in progress falls back to Available for the same artifact, so it can be started
     * again; any other state becomes Idle.
     */
    fun cancel() { generation += 1; repository.cancel(); job?.cancel(); mutable.value = (mutable.value as? UpdateState.Downloading)?.let { UpdateState.Available(it.artifact) } ?: UpdateState.Idle }
    /**
     * Only a failed download carries an artifact and is downloaded again; a failed check, or any
     * other state, runs check instead.
     */
    fun retry() { (mutable.value as? UpdateState.Failed)?.artifact?.let(::download) ?: check() }
    fun canInstall() = repository.canInstall()
    fun permissionIntent() = repository.permissionIntent()
    suspend fun verifiedInstallIntent(): Intent = withContext(Dispatchers.IO) {
        val ready = mutable.value as? UpdateState.Ready ?: error("请先下载更新")
        try {
            // Re-check size and SHA-256 of the downloaded file before installing it
            FileInputStream(ready.file).use { input ->
                val hash = MessageDigest.getInstance("SHA-256")
                // Reads in 64 KiB chunks and checks for cancellation between reads, so a large
                // file can be abandoned part way.
                val buffer = ByteArray(65536)
                while (true) {
                    ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    hash.update(buffer, 0, n)
                }
                val matches = ready.file.length() == ready.artifact.sizeBytes &&
                    hash.digest().joinToString("") { "%02x".format(it) } == ready.artifact.sha256
                require(matches) { "更新文件已变化，请重新下载" }
            }
            repository.validatePackage(ready.file, ready.artifact)
            ensureActive()
            repository.installIntent(ready.file)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            ensureActive()
            // The state is set to Failed only if it is still this Ready value, so a state that has
            // moved on is kept; the error is still thrown to the caller.
            if (mutable.value == ready) mutable.value = UpdateState.Failed(e.message ?: "更新文件已失效", ready.artifact)
            throw e
        }
    }
    /**
     * Bumping generation drops any late progress from a download that is still running.
     */
    override fun onCleared() { generation += 1; repository.cancel(); super.onCleared() }
}
