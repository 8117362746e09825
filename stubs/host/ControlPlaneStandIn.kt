// Stand-in for the app's control-plane backend (a licence server that also commands devices), which
// is not rebuilt: a small JDK HTTP(S) server for the tests and the start harness. It registers
// devices for real (activation code, URL, device reference, expiry, remembered per code) and, as a
// licence server, ALWAYS REFUSES: activation status answers BLOCKED / licenseActive=false, every
// other /api/device/ route 403 DEVICE_AUTHORIZATION_INACTIVE. Nothing in it can grant a licence.
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ControlPlaneStandIn private constructor(private val server: HttpServer, val url: String) : AutoCloseable {
    private class Device(val installationId: String, val deviceReference: String)

    private val devicesByCode = ConcurrentHashMap<String, Device>()
    private val references = AtomicInteger()
    private val random = SecureRandom()

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = runCatching { JSONObject(exchange.requestBody.reader().readText()) }.getOrElse { JSONObject() }
        when {
            exchange.requestMethod == "POST" && path == "/api/device/register" -> register(exchange, body)
            exchange.requestMethod == "POST" && path == "/api/device/activation/status" -> activationStatus(exchange, body)
            path.startsWith("/api/device/") -> respond(
                exchange, 403, error("DEVICE_AUTHORIZATION_INACTIVE", "A autorização deste aparelho não está ativa."),
            )
            else -> respond(exchange, 404, error("NOT_FOUND", "Rota inexistente."))
        }
    }

    private fun register(exchange: HttpExchange, body: JSONObject) {
        val installationId = body.optString("installationId")
        if (installationId.isBlank()) {
            return respond(exchange, 400, error("INVALID_REQUEST", "installationId é obrigatório."))
        }
        val code = (1..6).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
        val device = Device(installationId, "DEV-%04d".format(references.incrementAndGet()))
        devicesByCode[code] = device
        respond(
            exchange, 200,
            JSONObject()
                .put("activationCode", code)
                .put("activationUrl", "$url/activate?code=$code")
                .put("deviceReference", device.deviceReference)
                .put("expiresAt", Instant.now().plus(15, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString())
                .put("pollingIntervalSeconds", 10),
        )
    }

    private fun activationStatus(exchange: HttpExchange, body: JSONObject) {
        val device = devicesByCode[body.optString("activationCode")]
            ?.takeIf { it.installationId == body.optString("installationId") }
            ?: return respond(exchange, 404, error("DEVICE_NOT_FOUND", "Aparelho não encontrado."))
        respond(
            exchange, 200,
            JSONObject()
                .put("status", "BLOCKED")
                .put("licenseActive", false)
                .put("sourceConfigured", false)
                .put("deviceReference", device.deviceReference)
                .put("message", "Licença recusada por este servidor."),
        )
    }

    private fun error(code: String, message: String) = JSONObject().put("error", code).put("message", message)

    private fun respond(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        /**
         * Plain HTTP on a free loopback port, for DeviceApi tests handed `url` as the endpoint.
         */
        fun startHttp(): ControlPlaneStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            return ControlPlaneStandIn(server, "http://127.0.0.1:${server.address.port}")
        }

        /**
         * HTTPS on 127.0.0.1:443 with the build's certificate (the trust store, target/stand-in.p12),
         * answering for the app's fixed host through the JVM's hosts file. Needs root; one at a time.
         */
        fun startHttps(): ControlPlaneStandIn {
            val password = "changeit".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            File(System.getProperty("javax.net.ssl.trustStore") ?: "target/stand-in.p12")
                .inputStream().use { keyStore.load(it, password) }
            val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, password) }.keyManagers
            // No provider named: under Robolectric, pinning one breaks the JVM's TLS.
            val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            return ControlPlaneStandIn(server, "https://api.media-service.example")
        }
    }
}
