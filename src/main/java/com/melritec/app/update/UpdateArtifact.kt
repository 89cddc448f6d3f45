package com.melritec.app.update

import android.os.Build
import java.net.URI
import org.json.JSONObject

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
        // versionCode must fit in an Int, and minSdk may not be below Android O (API 26).
        require(versionCode in 1..Int.MAX_VALUE.toLong() && minSdk in Build.VERSION_CODES.O..100) { "版本信息无效" }
        // The hash must be 64 lowercase hex characters, the same form copyVerifiedApk builds for
        // comparison.
        require(sizeBytes in 1..MAX_APK_BYTES && sha256.matches(Regex("[a-f0-9]{64}"))) { "安装包大小或校验值无效" }
        // Only plain HTTPS APK paths on the update origin are accepted
        val url = URI(apkUrl)
        // The host must equal the update origin's host with the default port, and there may be no
        // credentials, query or fragment. The path must be one file name under /releases/android/
        // ending in .apk.
        require(url.scheme == "https" && url.host == URI(UPDATE_ORIGIN).host && url.port == -1 && url.userInfo == null && url.query == null && url.fragment == null && url.rawPath.matches(Regex("/releases/android/[A-Za-z0-9_-]+\\.apk"))) { "安装包下载源不可信" }
        require(releaseNotes.length <= 4_000) { "更新说明过长" }
    }
    companion object {
        fun parse(raw: String): UpdateArtifact = JSONObject(raw).run {
            // Only schema 1 is accepted. Each getter throws if its key is missing or has the wrong
            // type.
            require(getInt("schemaVersion") == 1) { "更新信息格式不受支持" }
            UpdateArtifact(getString("packageName"), getString("versionName"), getLong("versionCode"), getInt("minSdk"), getString("apkUrl"), getLong("sizeBytes"), getString("sha256"), getString("releaseNotes"))
        }
    }
}
