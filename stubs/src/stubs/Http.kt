/*
 * Shared plumbing for the stand-in servers (not a stand-in itself): request logging, query and
 * body parsing, JSON replies, the data files in stubs/data/, and clock helpers.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Records every request (in [log] and as a stderr line) before handing it on. */
internal class Logged(
    private val scheme: String,
    private val log: MutableList<String>,
    private val handler: (HttpExchange) -> Unit,
) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1"
        val line = "${exchange.requestMethod} $scheme://$host${exchange.requestURI}"
        log.add(line)
        try {
            handler(exchange)
        } catch (error: Exception) {
            System.err.println("[stubs] $line failed: $error")
            // Headers may already be out; then there is nothing more to send.
            runCatching { Http.send(exchange, 500, "text/plain; charset=utf-8", "stand-in error".toByteArray()) }
        } finally {
            System.err.println("[stubs] $line -> ${exchange.responseCode}")
            exchange.close()
        }
    }
}

internal object Http {
    // Nulls are kept: the update check tells "no update" ({"update": null}) from a malformed reply.
    private val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }

    private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

    /** The request body as text, at most 64 KiB (the app never posts more than a few hundred bytes). */
    fun body(exchange: HttpExchange): String =
        exchange.requestBody.use { it.readNBytes(64 * 1024) }.toString(Charsets.UTF_8)

    fun jsonBody(exchange: HttpExchange): JsonObject? =
        runCatching { JsonParser.parseString(body(exchange)).asJsonObject }.getOrNull()

    fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.responseHeaders.set("Cache-Control", "no-store")
        if (exchange.requestMethod == "HEAD" || bytes.isEmpty()) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun json(exchange: HttpExchange, status: Int, value: JsonElement) =
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(value).toByteArray(Charsets.UTF_8))

    fun notFound(exchange: HttpExchange) =
        send(exchange, 404, "text/plain; charset=utf-8", "not found".toByteArray())

    fun methodNotAllowed(exchange: HttpExchange) =
        json(exchange, 405, obj("error" to "method_not_allowed"))
}

/** The data files, read once at start. Each JSON file names what it feeds in its "_about" key. */
internal class Data(dir: File) {
    val provider = read(dir, "provider.json")
    val epg = read(dir, "epg.json")
    val panel = read(dir, "panel.json")
    val updates = read(dir, "updates.json")
    val vpn = read(dir, "vpn.json")
    val sports = read(dir, "sports.json")

    private fun read(dir: File, name: String): JsonObject =
        File(dir, name).reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
}

internal fun JsonObject.value(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }
internal fun JsonObject.str(key: String): String? = value(key)?.asString
internal fun JsonObject.int(key: String, default: Int = 0): Int = value(key)?.asInt ?: default
internal fun JsonObject.bool(key: String): Boolean? = value(key)?.asBoolean
internal fun JsonObject.objects(key: String): List<JsonObject> =
    (value(key) as? JsonArray)?.map { it.asJsonObject }.orEmpty()

/** A JSON object from pairs; values may be null, strings, numbers, booleans, lists, maps or JSON. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().apply { pairs.forEach { (key, value) -> add(key, element(value)) } }

internal fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray().apply { value.forEach { add(element(it)) } }
    is Map<*, *> -> JsonObject().apply { value.forEach { (key, item) -> add(key.toString(), element(item)) } }
    else -> JsonPrimitive(value.toString())
}

internal object Clock {
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

    fun now(): Long = Instant.now().epochSecond

    /** Start of the current UTC day, in epoch seconds. */
    fun dayStart(epoch: Long = now()): Long = epoch - Math.floorMod(epoch, 86_400L)

    /** "yyyy-MM-dd HH:mm:ss" in UTC, the form the provider's API uses. */
    fun stamp(epoch: Long): String = stamp.format(Instant.ofEpochSecond(epoch))
}

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

private val random = SecureRandom()

/** [count] random bytes as lowercase hex. */
internal fun randomHex(count: Int): String = hex(ByteArray(count).also { random.nextBytes(it) })
