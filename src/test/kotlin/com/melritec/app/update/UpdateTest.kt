/*
 * Exercises the in-app update feature at two levels. UI tests open the update entry in settings
 * while StandIns.updates, configured by serve, offers version 16 with a chosen pace or a corrupted
 * file. Unit tests call UpdateArtifact.parse, copyVerifiedApk, verifyIdentity and
 * AppUpdateViewModel directly and compare exact error messages. Both levels check the file at
 * files/updates/wxgx-16.apk, which must hold exactly what was served, or be gone after cancel and
 * failure.
 */
package com.melritec.app.update

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melritec.app.MainActivity
import com.melritec.app.StandInsRule
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val compose = createEmptyComposeRule()
    /**
     * The outer StandInsRule is set up before the Compose rule and torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The file name is fixed to version 16, matching serve's default versionCode.
     */
    private val apk get() = File(app.filesDir, "updates/wxgx-16.apk")
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }
    /**
     * Changes the shared server for later requests. Tests use msPer64k 400 when a download must
     * still be running to be cancelled, and 0 when it should finish quickly.
     */
    private fun serve(versionCode: Long = 16, msPer64k: Long = 100, corrupt: Boolean = false) =
        StandIns.updates.apply { this.versionCode = versionCode; this.msPer64k = msPer64k; this.corrupt = corrupt }
    /**
     * Only clickable nodes with either label qualify, since the entry can read differently once a
     * newer version is known.
     */
    private fun openDialog() {
        app.getSharedPreferences("wxgx", 0).edit().putBoolean("tutorial_completed", true).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasClickAction() and (hasText("版本与更新") or hasText("发现新版本"))).performScrollTo().performClick()
    }
    private fun see(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Peeks without consuming, so repeated calls return the same intent until something takes it;
     * it returns null when nothing was started.
     */
    private fun started(): Intent? { var i: Intent? = null; scenario!!.onActivity { i = shadowOf(it).peekNextStartedActivityForResult()?.intent }; return i }

    @Test
    fun newerVersionIsOfferedDownloadedAndVerified() {
        serve(); openDialog()
        see("新版本 1.12.0 · 0 MB"); see("修复了若干问题，夜市更稳定。")
        click("下载"); see("正在下载"); see("1.12.0 已下载并校验，可以安装。")
        // The saved file must hold exactly the number of bytes served.
        assertEquals(StandIns.updates.apk.size.toLong(), apk.length())
    }

    @Test
    fun cancelMidwayReturnsToTheOffer() {
        serve(msPer64k = 400); openDialog()
        see("新版本 1.12.0"); click("下载"); see("正在下载"); click("取消下载")
        see("新版本 1.12.0"); compose.onNodeWithText("下载").assertExists()
        // The partial file's removal can lag the UI change, hence the wait.
        compose.waitUntil(10_000) { !apk.exists() }
    }

    @Test
    fun corruptFileFailsAndRetryDownloadsAgain() {
        serve(corrupt = true); openDialog()
        see("新版本 1.12.0"); click("下载"); see("安装包校验失败")
        // serve() switches back to an intact file before retry, so the second download verifies.
        serve(); click("重试"); see("正在下载"); see("已下载并校验")
    }

    @Test
    fun sameVersionIsCurrent() {
        // Sets the installed versionCode to the served one, so no update is offered.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 16
        serve(versionCode = 16); openDialog(); see("已是最新版本")
    }

    /**
     * Without install permission, the first tap opens the unknown-sources page for this package.
     * Once installs are allowed, a RESULT_CANCELED return still leads to the install intent, so
     * the app rechecks permission rather than trusting the result code. The install intent is a
     * content URI with read access granted.
     */
    @Test
    fun installAsksForPermissionThenHandsTheVerifiedFileToTheInstaller() {
        serve(msPer64k = 0); openDialog()
        see("新版本 1.12.0"); click("下载"); see("已下载并校验")
        click("安装")
        val settings = started()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.melritec.app", settings.dataString)
        val pm = shadowOf(app.packageManager)
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        // The installed package and the archive get the same signer, so identity checks pass.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = "com.melritec.app"; versionName = "1.12.0"; longVersionCode = 16; signingInfo = signer
            applicationInfo = ApplicationInfo().apply { packageName = "com.melritec.app"; minSdkVersion = 26 }
        })
        pm.setCanRequestPackageInstalls(true)
        // nextStartedActivityForResult consumes the settings intent, so started() below only sees
        // a later one.
        scenario!!.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        compose.waitUntil(10_000) { started() != null }
        val install = started()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.melritec.app.updates/updates/wxgx-16.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * Gives lowercase hex SHA-256: two characters per byte, 64 in all.
     */
    private val sha = { b: ByteArray -> MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) } }
    /**
     * The defaults match the good manifest below, so parsing that manifest must equal artifact().
     */
    private fun artifact(size: Long = 10, sha256: String = "a".repeat(64)) =
        UpdateArtifact("com.melritec.app", "1.12.0", 16, 26, "https://updates.example/releases/android/wxgx-16.apk", size, sha256, "n")
    /**
     * A real-time wait of up to 10 s for background work. Each round runs pending main-looper
     * tasks and sleeps 10 ms, and check throws IllegalStateException on timeout.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) { check(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /**
     * Each Triple changes one key of the good manifest and names the exact message parse must
     * throw. Version codes of 0 or above Int.MAX_VALUE fail, as do uppercase or short hashes. An
     * apkUrl that is not https on the exact host, or that has a port, user info, query, fragment,
     * "..", or no .apk ending, also fails.
     */
    @Test
    fun manifestRules() {
        val good = JSONObject(mapOf("schemaVersion" to 1, "packageName" to "com.melritec.app", "versionName" to "1.12.0", "versionCode" to 16, "minSdk" to 26,
            "apkUrl" to "https://updates.example/releases/android/wxgx-16.apk", "sizeBytes" to 10, "sha256" to "a".repeat(64), "releaseNotes" to "n")).toString()
        assertEquals(artifact(), UpdateArtifact.parse(good))
        val url = "安装包下载源不可信"; val size = "安装包大小或校验值无效"; val version = "版本信息无效"
        for ((key, value, message) in listOf(Triple("schemaVersion", 2, "更新信息格式不受支持"), Triple("packageName", "com.melritec.app2", "更新信息不属于当前应用"),
            Triple("versionName", "1.12 beta", "版本名称无效"), Triple("versionCode", 0, version), Triple("versionCode", Int.MAX_VALUE + 1L, version),
            Triple("minSdk", 25, version), Triple("sizeBytes", 0, size), Triple("sizeBytes", MAX_APK_BYTES + 1, size), Triple("sha256", "A".repeat(64), size),
            Triple("sha256", "a".repeat(63), size), Triple("releaseNotes", "n".repeat(4001), "更新说明过长"),
            Triple("apkUrl", "http://updates.example/releases/android/a.apk", url), Triple("apkUrl", "https://updates.example.net/releases/android/a.apk", url),
            Triple("apkUrl", "https://updates.example:8443/releases/android/a.apk", url), Triple("apkUrl", "https://u@updates.example/releases/android/a.apk", url),
            Triple("apkUrl", "https://updates.example/releases/android/a.apk?v=1", url), Triple("apkUrl", "https://updates.example/releases/android/a.apk#x", url),
            Triple("apkUrl", "https://updates.example/releases/android/../a.apk", url), Triple("apkUrl", "https://updates.example/releases/android/a.zip", url)))
            // Builds a fresh object from good for each case, so changes never accumulate; no
            // exception yields null and fails with "key=value".
            assertEquals("$key=$value", message, runCatching { UpdateArtifact.parse(JSONObject(good).put(key, value).toString()) }.exceptionOrNull()?.message)
    }

    /**
     * Extra bytes, a short stream or one changed byte each throw their own message and leave no
     * file. A CancellationException from the fourth-argument callback passes through unchanged,
     * and the file is removed.
     */
    @Test
    fun copyChecksSizeAndHashAndRemovesPartialFiles() {
        // 300,000 bytes of a repeating 0..252 pattern, enough to need many reads.
        val bytes = ByteArray(300_000) { (it % 253).toByte() }
        val release = artifact(bytes.size.toLong(), sha(bytes)); val out = File(app.filesDir, "a.apk")
        val progress = mutableListOf<Int>()
        copyVerifiedApk(ByteArrayInputStream(bytes), out, release, {}, progress::add)
        // Progress equal to its distinct sorted copy means no value repeats and values only rise.
        assertTrue(bytes.contentEquals(out.readBytes())); assertEquals(progress.distinct().sorted(), progress); assertEquals(100, progress.last())
        for ((input, message) in listOf(bytes + 1 to "安装包超出预期大小", bytes.copyOf(1000) to "下载中断，安装包不完整", bytes.copyOf().also { it[7]++ } to "安装包校验失败")) {
            assertEquals(message, runCatching { copyVerifiedApk(ByteArrayInputStream(input), out, release, {}, {}) }.exceptionOrNull()?.message)
            assertFalse(out.exists())
        }
        var reads = 0
        // The callback throws on its fourth call, after three succeed.
        val stop = runCatching { copyVerifiedApk(ByteArrayInputStream(bytes), out, release, { if (++reads > 3) throw CancellationException() }, {}) }
        assertTrue(stop.exceptionOrNull() is CancellationException); assertFalse(out.exists())
    }

    @Test
    fun identityMustMatchReleaseAndInstalledPackage() {
        val installed = UpdateIdentity("com.melritec.app", "1.11.0", 15, 26, setOf("s"))
        val good = UpdateIdentity("com.melritec.app", "1.12.0", 16, 26, setOf("s"))
        verifyIdentity(artifact(), installed, good, 26)
        val version = "安装包版本与更新信息不符"; val sdk = "新版本不兼容当前 Android 系统"; val signer = "安装包签名不一致，无法覆盖更新"
        // verifyIdentity takes release, installed, candidate and SDK level. Equal version codes
        // are rejected as not higher, SDK 25 fails even with minSdk 26, and two empty signer sets
        // count as a mismatch.
        for ((case, message) in listOf(Triple(installed, good.copy(name = "com.other"), 35) to "安装包的应用标识不符", Triple(installed, good.copy(code = 17), 35) to version,
            Triple(installed, good.copy(version = "1.12.1"), 35) to version, Triple(installed.copy(code = 16), good, 35) to "该版本不高于已安装版本",
            Triple(installed, good.copy(minSdk = 28), 35) to sdk, Triple(installed, good, 25) to sdk, Triple(installed, good.copy(signers = setOf("t")), 35) to signer,
            Triple(installed.copy(signers = emptySet()), good.copy(signers = emptySet()), 35) to signer))
            assertEquals(message, runCatching { verifyIdentity(artifact(), case.first, case.second, case.third) }.exceptionOrNull()?.message)
    }

    @Test
    fun viewModelCancelAndRetry() {
        // With the server stopped, the check fails before any release is known, so Failed carries
        // a null artifact.
        StandIns.stop()
        val model = AppUpdateViewModel(app)
        until { model.state.value is UpdateState.Failed }
        assertNull((model.state.value as UpdateState.Failed).artifact)
        serve(msPer64k = 400); StandIns.start()
        model.retry(); until { model.state.value is UpdateState.Available }
        val release = (model.state.value as UpdateState.Available).artifact
        // Cancelling while Available drops to Idle, while cancelling mid-download returns to
        // Available with the same release and deletes the file.
        model.cancel(); assertEquals(UpdateState.Idle, model.state.value)
        model.download(release); until { ((model.state.value as? UpdateState.Downloading)?.percent ?: 0) > 0 }
        model.cancel(); assertEquals(UpdateState.Available(release), model.state.value)
        until { !apk.exists() }
        serve(msPer64k = 0); model.download(release); until { model.state.value is UpdateState.Ready }
        // One extra byte after Ready makes verifiedInstallIntent fail, and Failed keeps the
        // release so it can be downloaded again.
        apk.appendBytes(byteArrayOf(1))
        assertEquals("更新文件已变化，请重新下载", runCatching { runBlocking { model.verifiedInstallIntent() } }.exceptionOrNull()?.message)
        assertEquals(UpdateState.Failed("更新文件已变化，请重新下载", release), model.state.value)
    }
}
