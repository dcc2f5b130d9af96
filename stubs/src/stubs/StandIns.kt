/*
 * Stand-ins for the servers LpVision talks to, none of them reachable here. They run in-process
 * on loopback; each computes its answers from the request and from the data files in
 * stubs/data/. None is the real service.
 *
 *  - The IPTV provider (Provider.kt): player_api.php and the stream files
 *    /{live|movie|series}/{user}/{pass}/{id}.{ext}, plain HTTP on 127.0.0.1 at an ephemeral port
 *    (or -Dstubs.providerPort); its address is [StandIns.providerBase], which the panel config
 *    lists as the server.
 *  - The app's panel, https://panel.example/ (Panel.kt): get_config, check_mac,
 *    device-accounts.php, playlist-link.php and the licence endpoint client-access.php, which
 *    always refuses.
 *  - App updates, https://updates.example/SLIMPLAYER/panel/ (Updates.kt).
 *  - The VPN panel, https://vpn-panel.example/panel/vpn-api.php (VpnPanelStandIn.kt).
 *  - Sports scores, https://site.api.espn.com/apis/site/v2/sports/{path}/scoreboard (Sports.kt).
 *  - TLS for those https hosts: one JDK HttpsServer on 127.0.0.1:443 (-Dstubs.httpsPort) routes
 *    by Host header and path. At start a throw-away CA (okhttp-tls HeldCertificate) signs a
 *    certificate for the names in [StandIns.HOSTS]; the CA is written to a PKCS12 trust store
 *    (target/stubs-truststore.p12, -Dstubs.trustStore) and the javax.net.ssl.trustStore*
 *    properties are pointed at it, so call start() before anything in the JVM uses TLS. Each
 *    connection is served by the first TLS provider of the moment (the JDK's, or Conscrypt once
 *    Robolectric put it first).
 *    The names reach 127.0.0.1 through the JVM hosts file stubs/hosts (-Djdk.net.hosts.file).
 *  - The native VPN engine libsmarters_vpn is a separate C stand-in, stubs/vpn/.
 *
 * Every request is logged to [StandIns.requests] and as a "[stubs] ..." line on stderr.
 * start() runs once per JVM, even when several Robolectric sandboxes load this class: the running
 * state is kept in a map registered with the platform MBean server, holding JDK types only.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.management.ObjectName
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLContextSpi
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.SSLSessionContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import okhttp3.tls.HeldCertificate

object StandIns {
    /** The names the https stand-in answers for (and that its certificate covers). */
    val HOSTS = listOf("panel.example", "updates.example", "vpn-panel.example", "site.api.espn.com", "localhost")

    private val name = ObjectName("stubs:type=StandIns")

    /** Starts every stand-in unless they already run in this JVM. */
    @JvmStatic
    fun start() {
        val server = ManagementFactory.getPlatformMBeanServer()
        // The MBean server is one object for the whole JVM, so this lock spans class loaders.
        synchronized(server) {
            if (server.isRegistered(name)) return
            val state = ConcurrentHashMap<String, Any>()
            Running(state).launch()
            server.registerMBean(StandInsState(state), name)
        }
    }

    /** Stops the servers; the modes set by tests are forgotten with them. */
    @JvmStatic
    fun stop() {
        val server = ManagementFactory.getPlatformMBeanServer()
        synchronized(server) {
            val state = shared() ?: return
            (state[Keys.STOP] as Runnable).run()
            server.unregisterMBean(name)
        }
    }

    val isRunning: Boolean get() = shared() != null

    /** The provider stand-in, e.g. "http://127.0.0.1:41234" (no trailing slash). */
    val providerBase: String get() = state()[Keys.PROVIDER] as String

    /** The port the https stand-in listens on (443 unless -Dstubs.httpsPort says otherwise). */
    val httpsPort: Int get() = state()[Keys.HTTPS_PORT] as Int

    /** Where the trust store holding the stand-ins' CA was written. */
    val trustStore: String get() = state()[Keys.TRUST_STORE] as String

    /** The build's signing key (target/signing.p12, made by build/android.sh). */
    fun signingKey(): KeyStore.PrivateKeyEntry {
        val password = "lpvision".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File("target/signing.p12").inputStream().use { load(it, password) } }
        return store.getEntry("app", KeyStore.PasswordProtection(password)) as KeyStore.PrivateKeyEntry
    }

    /** Every request so far, oldest first, as "METHOD scheme://host/path?query". */
    val requests: List<String>
        get() = requestLog().let { synchronized(it) { it.toList() } }

    fun clearRequests() = requestLog().clear()

    /** get_config's allow_self_registration; null means what panel.json says. */
    var allowSelfRegistration: Boolean?
        get() = state()[Keys.SELF_REGISTRATION] as Boolean?
        set(value) = put(Keys.SELF_REGISTRATION, value)

    /** get_config's registration_dns_mode ("listed", "private", "both"); null means panel.json. */
    var registrationDnsMode: String?
        get() = state()[Keys.DNS_MODE] as String?
        set(value) = put(Keys.DNS_MODE, value)

    /** false hides every linked device playlist; null means what panel.json lists. */
    var linkedAccountsOffered: Boolean?
        get() = state()[Keys.LINKED_ACCOUNTS] as Boolean?
        set(value) = put(Keys.LINKED_ACCOUNTS, value)

    /** Whether updates-api.php offers the release; null means updates.json's "offer". */
    var updateOffered: Boolean?
        get() = state()[Keys.UPDATE_OFFERED] as Boolean?
        set(value) = put(Keys.UPDATE_OFFERED, value)

    /** Whether the offered release is mandatory; null means updates.json. */
    var updateMandatory: Boolean?
        get() = state()[Keys.UPDATE_MANDATORY] as Boolean?
        set(value) = put(Keys.UPDATE_MANDATORY, value)

    /** VPN device state for every device: "approved", "pending", "unapproved", "no_profiles"; null means vpn.json. */
    var vpnDeviceState: String?
        get() = state()[Keys.VPN_DEVICE_STATE] as String?
        set(value) = put(Keys.VPN_DEVICE_STATE, value)

    /**
     * true: client-access.php does not answer (the connection closes), as when the panel can't be
     * reached. Tests and tries behind the licence begin so; it never answers allowed.
     */
    var licenceSilent: Boolean?
        get() = state()[Keys.LICENCE_SILENT] as Boolean?
        set(value) = put(Keys.LICENCE_SILENT, value)

    /** Forgets the modes set above, so each test starts from the data files. */
    fun reset() = Keys.MODES.forEach { put(it, null) }

    @Suppress("UNCHECKED_CAST")
    private fun shared(): MutableMap<String, Any>? {
        val server = ManagementFactory.getPlatformMBeanServer()
        return if (server.isRegistered(name)) server.getAttribute(name, "State") as MutableMap<String, Any> else null
    }

    private fun state() = shared() ?: error("StandIns.start() has not run")

    @Suppress("UNCHECKED_CAST")
    private fun requestLog() = state()[Keys.REQUESTS] as MutableList<String>

    private fun put(key: String, value: Any?) {
        val state = state()
        if (value == null) state.remove(key) else state[key] = value
    }
}

/** Hands the running state to copies of StandIns in other class loaders (see the top comment). */
interface StandInsStateMBean {
    fun getState(): MutableMap<String, Any>
}

class StandInsState(private val state: MutableMap<String, Any>) : StandInsStateMBean {
    override fun getState(): MutableMap<String, Any> = state
}

/** Keys of the shared state map; every value is a JDK type so any class loader can read it. */
internal object Keys {
    const val PROVIDER = "providerBase"
    const val HTTPS_PORT = "httpsPort"
    const val TRUST_STORE = "trustStore"
    const val REQUESTS = "requests"
    const val SESSIONS = "playlistSessions"
    const val STOP = "stop"
    const val SELF_REGISTRATION = "allowSelfRegistration"
    const val DNS_MODE = "registrationDnsMode"
    const val LINKED_ACCOUNTS = "linkedAccountsOffered"
    const val UPDATE_OFFERED = "updateOffered"
    const val UPDATE_MANDATORY = "updateMandatory"
    const val VPN_DEVICE_STATE = "vpnDeviceState"
    const val LICENCE_SILENT = "licenceSilent"
    val MODES = listOf(SELF_REGISTRATION, DNS_MODE, LINKED_ACCOUNTS, UPDATE_OFFERED, UPDATE_MANDATORY, VPN_DEVICE_STATE, LICENCE_SILENT)
}

/** The servers of one start(). */
private class Running(private val state: MutableMap<String, Any>) {
    fun launch() {
        val data = Data(dataDir())
        val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
        state[Keys.REQUESTS] = requests
        state[Keys.SESSIONS] = ConcurrentHashMap.newKeySet<String>()
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "stubs-http").apply { isDaemon = true } }
        val loopback = InetAddress.getLoopbackAddress()

        val http = HttpServer.create(InetSocketAddress(loopback, Integer.getInteger("stubs.providerPort", 0)), 0)
        val base = "http://127.0.0.1:${http.address.port}"
        val provider = Provider(data, base)
        http.createContext("/", Logged("http", requests, provider::handle))
        http.executor = pool
        state[Keys.PROVIDER] = base

        val https = try {
            val port = Integer.getInteger("stubs.httpsPort", 443)
            // On the address the hosts file gives the https names, so runs with other hosts files
            // (other loopback addresses) can serve side by side.
            HttpsServer.create(InetSocketAddress(InetAddress.getByName(StandIns.HOSTS[0]), port), 0)
        } catch (error: Exception) {
            http.stop(0)
            pool.shutdownNow()
            throw IllegalStateException("Cannot listen on 127.0.0.1 for the https stand-ins (port taken? set -Dstubs.httpsPort)", error)
        }
        val trustStore = File(System.getProperty("stubs.trustStore") ?: "target/stubs-truststore.p12").absoluteFile
        https.httpsConfigurator = HttpsConfigurator(Tls.serverContext(trustStore))
        val router = Router(
            Panel(data, base, state),
            Updates(data, state),
            VpnPanelStandIn(data, state),
            Sports(data),
        )
        https.createContext("/", Logged("https", requests, router::route))
        https.executor = pool
        state[Keys.HTTPS_PORT] = https.address.port
        state[Keys.TRUST_STORE] = trustStore.path

        // The servers' dispatcher threads take the daemon flag of the thread that starts them, so
        // a JVM whose main ends without stop() still exits.
        Thread({ http.start(); https.start() }, "stubs-start").apply { isDaemon = true; start(); join() }
        state[Keys.STOP] = Runnable { stop(http, https, pool) }
        System.err.println("[stubs] provider at $base; https stand-ins on 127.0.0.1:${https.address.port} for ${StandIns.HOSTS}")
    }

    private fun stop(http: HttpServer, https: HttpsServer, pool: ExecutorService) {
        http.stop(0)
        https.stop(0)
        pool.shutdownNow()
    }

    // stubs/data under the working directory (the project root under Maven), or -Dstubs.data.
    private fun dataDir(): File {
        val dir = File(System.getProperty("stubs.data") ?: "stubs/data").absoluteFile
        check(File(dir, "provider.json").isFile) { "No stand-in data in $dir (set -Dstubs.data)" }
        return dir
    }
}

/** Sends each https request to the stand-in for its Host (any of them for localhost). */
private class Router(
    private val panel: Panel,
    private val updates: Updates,
    private val vpn: VpnPanelStandIn,
    private val sports: Sports,
) {
    fun route(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        fun at(name: String) = host == name || host == "localhost" || host == "127.0.0.1"
        val path = exchange.requestURI.path
        when {
            at("panel.example") && path == "/player/panel/api.php" -> panel.api(exchange)
            at("panel.example") && path == "/SLIMPLAYER/panel/device-accounts.php" -> panel.deviceAccounts(exchange)
            at("panel.example") && path == "/SLIMPLAYER/panel/playlist-link.php" -> panel.playlistLink(exchange)
            at("panel.example") && path == "/SLIMPLAYER/panel/client-access.php" -> panel.clientAccess(exchange)
            at("updates.example") && path == "/SLIMPLAYER/panel/updates-api.php" -> updates.api(exchange)
            at("updates.example") && path == "/SLIMPLAYER/panel/updates-download.php" -> updates.download(exchange)
            at("vpn-panel.example") && path == "/panel/vpn-api.php" -> vpn.api(exchange)
            at("site.api.espn.com") && path.startsWith("/apis/site/v2/sports/") && path.endsWith("/scoreboard") ->
                sports.scoreboard(exchange)
            else -> Http.notFound(exchange)
        }
    }
}

/** The stand-ins' certificates and the trust store that makes the JVM accept them. */
private object Tls {
    const val PASSWORD = "changeit"

    fun serverContext(trustStore: File): SSLContext {
        // java.time's clock: Robolectric may fake System.currentTimeMillis in code it rewrites.
        val now = Instant.now().toEpochMilli()
        val from = now - 3_600_000L
        val until = now + 7 * 86_400_000L
        val ca = HeldCertificate.Builder()
            .commonName("LpVision stand-in CA")
            .certificateAuthority(0)
            .validityInterval(from, until)
            .rsa2048()
            .build()
        val server = HeldCertificate.Builder()
            .commonName(StandIns.HOSTS.first())
            .apply { StandIns.HOSTS.forEach { addSubjectAlternativeName(it) } }
            .addSubjectAlternativeName("127.0.0.1")
            .validityInterval(from, until)
            .signedBy(ca)
            .rsa2048()
            .build()
        writeTrustStore(trustStore, ca.certificate)
        // The default TrustManagerFactory reads these when first used, hence "before any TLS use".
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("stand-in", server.keyPair.private, PASSWORD.toCharArray(), arrayOf<Certificate>(server.certificate, ca.certificate))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        return ServerContext(FirstProviderTls(managers))
    }

    private fun writeTrustStore(file: File, ca: X509Certificate) {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("lpvision-stand-in-ca", ca)
        }
        file.parentFile.mkdirs()
        val partial = File(file.path + ".tmp")
        partial.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}

private class ServerContext(spi: SSLContextSpi) : SSLContext(spi, null, "TLS")

/**
 * Serves each connection with the TLS of whichever provider is first at that moment: the JDK's,
 * or Conscrypt once a Robolectric sandbox has put it first (the JDK's server handshake then picks
 * Conscrypt's key generators and fails).
 */
private class FirstProviderTls(private val managers: Array<KeyManager>) : SSLContextSpi() {
    private val contexts = ConcurrentHashMap<String, SSLContext>()

    private fun current(): SSLContext {
        val first = Security.getProviders().firstOrNull { it.getService("SSLContext", "TLS") != null }
            ?: throw NoSuchAlgorithmException("No TLS provider")
        return contexts.getOrPut(first.name) { SSLContext.getInstance("TLS", first).apply { init(managers, null, null) } }
    }

    override fun engineInit(keys: Array<out KeyManager>?, trust: Array<out TrustManager>?, random: SecureRandom?) = Unit
    override fun engineGetSocketFactory(): SSLSocketFactory = current().socketFactory
    override fun engineGetServerSocketFactory(): SSLServerSocketFactory = current().serverSocketFactory
    override fun engineCreateSSLEngine(): SSLEngine = current().createSSLEngine()
    override fun engineCreateSSLEngine(host: String?, port: Int): SSLEngine = current().createSSLEngine(host, port)
    override fun engineGetServerSessionContext(): SSLSessionContext = current().serverSessionContext
    override fun engineGetClientSessionContext(): SSLSessionContext = current().clientSessionContext
    override fun engineGetDefaultSSLParameters(): SSLParameters = current().defaultSSLParameters
    override fun engineGetSupportedSSLParameters(): SSLParameters = current().supportedSSLParameters
}
