// Stand-in servers: starts the game server, worlds API and update server stand-ins of stubs/ over HTTPS on
// this machine, under the hostnames the app names (stubs/hosts maps them to loopback addresses), with one
// certificate that the test JVM trusts. Not the real servers: see README.md.
package standins

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandIns {
    private val hosts = listOf("api.backend.example", "worlds-api.example", "updates.example")
    private val running = mutableMapOf<String, MockWebServer>()
    val game = GameServer()
    val worlds = WorldsApi()
    val updates = UpdateServer()

    // One certificate for the whole JVM (each Robolectric sandbox loads this class again, while the
    // JVM's TLS trust is set once), kept under target/.
    private val certificate: HeldCertificate by lazy {
        val pem = File("target/standins/standin.pem")
        val held = if (pem.exists()) HeldCertificate.decode(pem.readText()) else {
            HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.build().also {
                pem.parentFile.mkdirs()
                pem.writeText(it.certificatePem() + it.privateKeyPkcs8Pem())
            }
        }
        val store = File("target/standins/trust.p12")
        if (!store.exists()) {
            val keys = KeyStore.getInstance("PKCS12"); keys.load(null, null)
            keys.setCertificateEntry("standin", held.certificate)
            store.outputStream().use { keys.store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        held
    }

    // The trust is in place before the app's first TLS call, whether or not a server is started.
    init { certificate }

    /** Starts the stand-in serving [host] (all three when null); a running one stays. */
    fun start(host: String? = null) {
        for (name in if (host == null) hosts else listOf(host)) {
            if (name in running) continue
            val dispatcher: Dispatcher = when (name) {
                "api.backend.example" -> game
                "worlds-api.example" -> worlds
                else -> updates
            }
            val server = MockWebServer()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            server.dispatcher = dispatcher
            server.start(InetAddress.getByName(name), 443)
            running[name] = server
        }
    }

    /** Stops the stand-in serving [host] (all when null): requests to it then fail to connect. */
    fun stop(host: String? = null) {
        for (name in if (host == null) running.keys.toList() else listOf(host)) running.remove(name)?.shutdown()
    }
}

/** Surefire's run listener: the JVM trusts the stand-ins before the first test creates the app and its HTTP clients. */
class TrustListener : org.junit.runner.notification.RunListener() {
    override fun testRunStarted(description: org.junit.runner.Description?) { StandIns }
}
