// Stand-in for the update server (https://updates.example): releases/android/latest.json describing a newer
// package, and that package, with its real size and SHA-256. The package is a small archive made here, not a
// signed build of the app. Not the real server: see README.md.
package standins

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class UpdateServer : Dispatcher() {
    /** The release the manifest offers. */
    @Volatile var versionCode = 16L
    /** Serves a package whose bytes differ from the manifest's SHA-256. */
    @Volatile var corrupt = false
    /** How long each 64 KiB of the package takes to send. */
    @Volatile var msPer64k = 40L

    val apk: ByteArray by lazy {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write("package=com.melritec.app versionCode=$versionCode".toByteArray())
            zip.setLevel(0); zip.putNextEntry(ZipEntry("assets/filler.bin")); zip.write(ByteArray(768 * 1024) { (it * 31 % 251).toByte() })
        }
        out.toByteArray()
    }

    private fun name() = "wxgx-$versionCode"

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path?.substringBefore('?')) {
        "/releases/android/latest.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(mapOf(
            "schemaVersion" to 1, "packageName" to "com.melritec.app", "versionName" to "1.${versionCode - 4}.0", "versionCode" to versionCode,
            "minSdk" to 26, "apkUrl" to "https://updates.example/releases/android/${name()}.apk", "sizeBytes" to apk.size,
            "sha256" to MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
            "releaseNotes" to "修复了若干问题，夜市更稳定。"
        )))
        "/releases/android/${name()}.apk" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(if (corrupt) apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() } else apk))
            .throttleBody(64 * 1024, msPer64k, TimeUnit.MILLISECONDS)
        else -> MockResponse().setResponseCode(404).setBody("not found")
    }
}
