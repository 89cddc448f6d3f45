@file:JvmName("UpdateArtifactKt")

package com.melritec.app.update

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

const val UPDATE_ORIGIN = "https://updates.example"

const val UPDATE_MANIFEST_URL = "$UPDATE_ORIGIN/releases/android/latest.json"

const val MAX_APK_BYTES = 200L * 1024 * 1024

fun verifyIdentity(release: UpdateArtifact, installed: UpdateIdentity, candidate: UpdateIdentity, sdk: Int) {
    require(candidate.name == installed.name && candidate.name == release.packageName) { "安装包的应用标识不符" }
    require(candidate.code == release.versionCode && candidate.version == release.versionName) { "安装包版本与更新信息不符" }
    require(candidate.code > installed.code) { "该版本不高于已安装版本" }
    require(candidate.minSdk == release.minSdk && sdk >= candidate.minSdk) { "新版本不兼容当前 Android 系统" }
    // An empty signer set is rejected so that two empty sets cannot count as a match.
    require(installed.signers.isNotEmpty() && candidate.signers == installed.signers) { "安装包签名不一致，无法覆盖更新" }
}

fun copyVerifiedApk(
    input: InputStream,
    output: File,
    artifact: UpdateArtifact,
    ensureActive: () -> Unit,
    progress: (Int) -> Unit
) {
    val digest = MessageDigest.getInstance("SHA-256")
    // Any failure removes the partially written file
    try {
        var total = 0L
        var last = -1
        FileOutputStream(output).use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                ensureActive()
                val read = input.read(buffer)
                // Checked again after the blocking read, so a cancellation is seen before those
                // bytes are written.
                ensureActive()
                if (read < 0) {
                    break
                }
                total += read
                // The size is checked before writing, so an oversized stream never puts more than
                // sizeBytes on disk.
                require(total <= artifact.sizeBytes) { "安装包超出预期大小" }
                stream.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                // For example, 50 MiB of a 200 MiB file gives 25. progress fires only when the
                // whole percent changes, at most 101 times.
                val percent = (total * 100 / artifact.sizeBytes).toInt()
                if (percent != last) {
                    last = percent
                    progress(percent)
                }
            }
        }
        require(total == artifact.sizeBytes) { "下载中断，安装包不完整" }
        require(digest.digest().joinToString("") { "%02x".format(it) } == artifact.sha256) { "安装包校验失败" }
        ensureActive()
    } catch (error: Throwable) {
        // Throwable also covers cancellation. The partial file is deleted before the error is
        // rethrown.
        output.delete()
        throw error
    }
}
