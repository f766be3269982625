package stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the app's backend (auth.php, channels.php, movies.php, devices.php), served on this
 * machine's loopback for runs and tests; it is not the real service.
 *
 * - POST auth.php is the licence check: it always refuses (401), whatever the code.
 * - GET channels.php, movies.php, devices.php need an "Authorization: Bearer ..." header and answer
 *   with the catalogue read from the data files beside this folder.
 * - Any other GET serves a file of data/web (embed pages), or 404.
 * "{base}" in a data file stands for this server's address. Every reply carries a Date header.
 */
class StubBackend(private val dataDir: File = File("stubs/data")) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}/"

    fun start(): StubBackend {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        if (path == "auth.php") {
            return reply(ex, 401, mapOf("status" to "error", "message" to "Código inválido o no autorizado"))
        }
        val catalogue = when (path) {
            "channels.php" -> "canales"
            "movies.php" -> "peliculas"
            "devices.php" -> "dispositivos"
            else -> return serveFile(ex, path)
        }
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) {
            return reply(ex, 401, mapOf("status" to "error", "message" to "Falta el token de acceso"))
        }
        @Suppress("UNCHECKED_CAST")
        val data = json.fromJson(read(File(dataDir, path.removeSuffix(".php") + ".json"))) as Map<String, Any?>
        val items = data[catalogue] as List<*>
        val count = if (catalogue == "dispositivos") "en_uso" else "total"
        reply(ex, 200, mapOf("status" to "success", count to items.size) + data)
    }

    private fun serveFile(ex: HttpExchange, path: String) {
        val file = File(dataDir, path)
        if (!path.startsWith("web/") || !file.isFile) return send(ex, 404, "text/plain", "No encontrado")
        send(ex, 200, if (file.name.endsWith(".html")) "text/html" else "application/octet-stream", read(file))
    }

    private fun read(file: File) = file.readText().replace("{base}", baseUrl.removeSuffix("/"))

    private fun reply(ex: HttpExchange, code: Int, body: Map<String, Any?>) =
        send(ex, code, "application/json", json.toJson(body))

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
