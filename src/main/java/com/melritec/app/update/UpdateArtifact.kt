/*
 * Validates an update manifest and guards the downloaded APK against it. parse reads a schema-1
 * JSON object into UpdateArtifact, whose init rejects out-of-bounds fields. copyVerifiedApk
 * streams the download to a file, capping its size and hashing it against the artifact's sizeBytes
 * and sha256. verifyIdentity compares APK metadata with the manifest and the installed app.
 */
package com.melritec.app.update

import android.os.Build
import java.net.URI
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

data class UpdateArtifact(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val minSdk: Int,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val releaseNotes: String
) {
    init {
        require(packageName == "com.melritec.app") { "更新信息不属于当前应用" }
        require(versionName.matches(Regex("[0-9A-Za-z.+_-]{1,64}"))) { "版本名称无效" }
        // Example: minSdk 24 fails because the range starts at Android O (26), and versionCode
        // must fit in an Int.
        require(versionCode in 1..Int.MAX_VALUE.toLong() && minSdk in Build.VERSION_CODES.O..100) { "版本信息无效" }
        // Only lowercase hex is accepted, the same form copyVerifiedApk builds with %02x.
        require(sizeBytes in 1..MAX_APK_BYTES && sha256.matches(Regex("[a-f0-9]{64}"))) { "安装包大小或校验值无效" }
        // Only plain HTTPS APK paths on the update origin are accepted
        val url = URI(apkUrl)
        // Port -1 means no explicit port. rawPath keeps percent escapes, so an encoded slash fails
        // the pattern, as does /releases/android/a/b.apk.
        require(url.scheme == "https" && url.host == URI(UPDATE_ORIGIN).host && url.port == -1 && url.userInfo == null && url.query == null && url.fragment == null && url.rawPath.matches(Regex("/releases/android/[A-Za-z0-9_-]+\\.apk"))) { "安装包下载源不可信" }
        require(releaseNotes.length <= 4_000) { "更新说明过长" }
    }
    companion object {
        /**
         * JSONObject getters throw on a missing or mistyped key, so parse fails rather than
         * defaulting.
         */
        fun parse(raw: String): UpdateArtifact = JSONObject(raw).run {
            require(getInt("schemaVersion") == 1) { "更新信息格式不受支持" }
            UpdateArtifact(getString("packageName"), getString("versionName"), getLong("versionCode"), getInt("minSdk"), getString("apkUrl"), getLong("sizeBytes"), getString("sha256"), getString("releaseNotes"))
        }
    }
}

const val UPDATE_ORIGIN = "https://updates.example"

const val UPDATE_MANIFEST_URL = "$UPDATE_ORIGIN/releases/android/latest.json"

const val MAX_APK_BYTES = 200L * 1024 * 1024

fun verifyIdentity(release: UpdateArtifact, installed: UpdateIdentity, candidate: UpdateIdentity, sdk: Int) {
    require(candidate.name == installed.name && candidate.name == release.packageName) { "安装包的应用标识不符" }
    require(candidate.code == release.versionCode && candidate.version == release.versionName) { "安装包版本与更新信息不符" }
    require(candidate.code > installed.code) { "该版本不高于已安装版本" }
    require(candidate.minSdk == release.minSdk && sdk >= candidate.minSdk) { "新版本不兼容当前 Android 系统" }
    // An empty installed set is refused so that two empty sets cannot match.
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
                // A throw from ensureActive before or after a blocking read takes the catch path
                // and deletes the file.
                ensureActive()
                val read = input.read(buffer)
                ensureActive()
                if (read < 0) {
                    break
                }
                total += read
                // This is checked before writing, so no more than sizeBytes bytes ever reach the
                // file.
                require(total <= artifact.sizeBytes) { "安装包超出预期大小" }
                stream.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                // Example: 333 of 1000 bytes gives 33, and progress fires only when the integer
                // percent changes.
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
        output.delete()
        throw error
    }
}
