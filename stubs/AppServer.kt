/*
 * Stand-in for the app's servers, which can't be had here: one HTTPS server on port 443 of this
 * machine, which stubs/hosts names app.example. It is the trip tracking API (base
 * https://app.example) and the update host (https://app.example/downloads/). Its certificate is the
 * build's target/app-example.p12, which surefire's argLine also makes trusted. A position off the map
 * is answered 422.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

class AppServer(private val downloads: File = File("target/downloads"), certificate: File = File("target/app-example.p12")) {
    class Session(val trip: Int, val id: String, val token: String) {
        /** The JSON bodies posted to .../position, in order. */
        val positions: MutableList<String> = Collections.synchronizedList(ArrayList())
        @Volatile var stopped = false
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val server = HttpsServer.create(InetSocketAddress(443), 0)

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { certificate.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
        server.createContext("/trips/", ::track)
        server.createContext("/downloads/", ::download)
        server.start()
    }

    /** Opens a tracking session for [trip], as the server does for the Dart side. */
    fun open(trip: Int) = Session(trip, UUID.randomUUID().toString(), UUID.randomUUID().toString())
        .also { sessions["$trip/${it.id}"] = it }

    fun stop() = server.stop(0)

    /** POST /trips/{trip}/tracking/{session}/position or .../stop, with "Authorization: Bearer <token>". */
    private fun track(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/trips/").split("/")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val session = if (parts.size == 4 && parts[1] == "tracking") sessions["${parts[0]}/${parts[2]}"] else null
        val code = when {
            session == null || exchange.requestMethod != "POST" || parts[3] !in listOf("position", "stop") -> 404
            exchange.requestHeaders.getFirst("Authorization") != "Bearer ${session.token}" -> 401
            session.stopped -> 410
            parts[3] == "stop" -> { session.stopped = true; 200 }
            !validPosition(body) -> 422
            else -> { session.positions += body; 201 }
        }
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }

    private fun validPosition(body: String) = try {
        val position = JSONObject(body)
        position.getDouble("latitude") in -90.0..90.0 && position.getDouble("longitude") in -180.0..180.0
    } catch (_: JSONException) { false }

    /** GET /downloads/{name}: a file put in [downloads], with its Content-Length. */
    private fun download(exchange: HttpExchange) {
        val file = File(downloads, exchange.requestURI.path.removePrefix("/downloads/"))
        if (exchange.requestMethod == "GET" && file.isFile && file.parentFile == downloads) {
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(exchange.responseBody) }
        } else exchange.sendResponseHeaders(404, -1)
        exchange.close()
    }
}
