package com.melritec.app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Network, storage and package-manager side of AppUpdateViewModel. Downloads go to the app's own
 * files dir under updates/, the folder res/xml/update_paths.xml shares through the FileProvider.
 */
class UpdateRepository(private val context: Context) {
    private val client = OkHttpClient()
    // The running request, so cancel() can abort a blocking read.
    @Volatile private var call: Call? = null

    suspend fun check(): UpdateArtifact = withContext(Dispatchers.IO) {
        fetch(UPDATE_MANIFEST_URL).use { response ->
            check(response.isSuccessful) { "检查更新失败" }
            UpdateArtifact.parse(response.body!!.string())
        }
    }

    /**
     * The file name is the last segment of apkUrl, which UpdateArtifact already limits to
     * [A-Za-z0-9_-].apk. copyVerifiedApk deletes the file on any failure.
     */
    suspend fun download(artifact: UpdateArtifact, progress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val file = File(File(context.filesDir, "updates").apply { mkdirs() }, URI(artifact.apkUrl).rawPath.substringAfterLast('/'))
        fetch(artifact.apkUrl).use { response ->
            check(response.isSuccessful) { "下载失败" }
            copyVerifiedApk(response.body!!.byteStream(), file, artifact, { ensureActive() }, progress)
        }
        file
    }

    fun cancel() { call?.cancel() }

    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /**
     * Compares the downloaded archive with the installed package and the manifest; throws with
     * verifyIdentity's message when they do not match.
     */
    fun validatePackage(file: File, artifact: UpdateArtifact) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val pm = context.packageManager
        val installed = identity(pm.getPackageInfo(context.packageName, flags))
        val candidate = identity(pm.getPackageArchiveInfo(file.path, flags) ?: error("无法读取安装包"))
        verifyIdentity(artifact, installed, candidate, Build.VERSION.SDK_INT)
    }

    fun installIntent(file: File): Intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(FileProvider.getUriForFile(context, "com.melritec.app.updates", file), "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    private fun fetch(url: String) = client.newCall(Request.Builder().url(url).build()).also { call = it }.execute()

    // Signers are the SHA-256 hex of each signing certificate.
    @Suppress("DEPRECATION")
    private fun identity(info: PackageInfo): UpdateIdentity {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures
        return UpdateIdentity(
            info.packageName,
            info.versionName,
            PackageInfoCompat.getLongVersionCode(info),
            info.applicationInfo?.minSdkVersion ?: 0,
            signatures.orEmpty().map { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
            }.toSet()
        )
    }
}
