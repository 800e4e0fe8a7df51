/*
 * Stand-in replacement backend for local runs and tests: the HTTP server itself. It binds
 * 127.0.0.1 only, keeps every record in memory, and routes the three kinds of calls the app makes
 * (GoTrue auth under /auth/v1, edge functions under /functions/v1, PostgREST under /rest/v1) to the
 * area files beside this one. This file also holds the request/response types, the JSON and
 * multipart helpers, the bearer check and the small blob store that serves uploaded images.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A failed call: [status] and the JSON [body] the client reads its error from. */
internal class HttpError(val status: Int, val body: Any?) : RuntimeException(null, null, false, false)

/** One uploaded multipart field: a plain value or a file. */
internal class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** One incoming call, with the body read in full. [sub] is the path after the function name. */
internal class Req(
    val method: String,
    val path: String,
    val sub: String,
    val query: Map<String, String>,
    private val headers: Headers,
    val body: ByteArray,
) {
    fun header(name: String): String? = headers.getFirst(name)

    /** The bearer token of the Authorization header, if any. */
    fun bearer(): String? {
        val raw = header("Authorization")?.trim() ?: return null
        if (!raw.startsWith("Bearer ", ignoreCase = true)) return null
        return raw.substring(7).trim().takeIf { it.isNotEmpty() }
    }

    /** The body as a JSON object; an empty body reads as {}. */
    val json: JsonObject by lazy {
        val text = String(body, Charsets.UTF_8).trim()
        if (text.isEmpty()) JsonObject() else {
            val parsed = try { JsonParser.parseString(text) } catch (e: Exception) {
                throw HttpError(400, mapOf("error" to "invalid_json", "message" to (e.message ?: "bad json")))
            }
            parsed as? JsonObject ?: throw HttpError(400, mapOf("error" to "invalid_json", "message" to "expected an object"))
        }
    }

    /** The body as multipart/form-data fields, in order. */
    val parts: List<Part> by lazy { parseMultipart(header("Content-Type").orEmpty(), body) }

    fun part(name: String): Part? = parts.firstOrNull { it.name == name }
}

/** One answer: JSON [body] unless [raw] bytes are given. */
internal class Resp(val status: Int, val body: Any?, val raw: ByteArray? = null, val contentType: String = "application/json")

internal fun ok(body: Any?): Resp = Resp(200, body)

internal typealias Handler = (Req) -> Resp

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
private val random = SecureRandom()

internal fun now(): String = Instant.now().toString()
internal fun uuid(): String = UUID.randomUUID().toString()

/** [n] random characters from [alphabet]. */
internal fun randomString(n: Int, alphabet: String = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"): String =
    buildString { repeat(n) { append(alphabet[random.nextInt(alphabet.length)]) } }

internal fun randomDigits(n: Int): String = randomString(n, "0123456789")

/** A JSON element as plain Kotlin values: maps, lists, strings, booleans, Long or Double. */
internal fun plain(e: JsonElement?): Any? = when {
    e == null || e is JsonNull -> null
    e is JsonObject -> LinkedHashMap<String, Any?>().also { m -> e.entrySet().forEach { (k, v) -> m[k] = plain(v) } }
    e is JsonArray -> e.map { plain(it) }
    e is JsonPrimitive && e.isBoolean -> e.asBoolean
    e is JsonPrimitive && e.isNumber -> {
        val d = e.asDouble
        if (d == Math.floor(d) && !d.isInfinite() && Math.abs(d) < 9e15 && !e.asString.contains('.')) d.toLong() else d
    }
    else -> e.asString
}

internal fun JsonObject.has(key: String, notNull: Boolean): Boolean = if (notNull) get(key)?.let { it !is JsonNull } ?: false else has(key)
internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.text(key: String): String? = str(key)?.trim()?.takeIf { it.isNotEmpty() }
internal fun JsonObject.int(key: String): Int? = get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble.toInt() }.getOrNull() }
internal fun JsonObject.dbl(key: String): Double? = get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }
internal fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.let {
    val p = it.asJsonPrimitive
    when {
        p.isBoolean -> p.asBoolean
        p.isString -> p.asString.equals("true", ignoreCase = true)
        p.isNumber -> p.asDouble != 0.0
        else -> null
    }
}
internal fun JsonObject.obj(key: String): JsonObject? = get(key) as? JsonObject
internal fun JsonObject.arr(key: String): JsonArray? = get(key) as? JsonArray
internal fun JsonObject.strList(key: String): List<String>? =
    arr(key)?.mapNotNull { el -> el.takeIf { it.isJsonPrimitive }?.asString }
internal fun JsonObject.any(key: String): Any? = plain(get(key))

@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?>? = this as? Map<String, Any?>
internal fun Any?.asList(): List<Any?>? = this as? List<Any?>

/** Parses a multipart/form-data body into its fields. */
internal fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = contentType.split(';').map { it.trim() }
        .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
        ?.substringAfter('=')?.trim('"') ?: return emptyList()
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val parts = mutableListOf<Part>()
    var pos = indexOf(body, delimiter, 0)
    while (pos >= 0) {
        var start = pos + delimiter.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        if (start + 1 < body.size && body[start] == '\r'.code.toByte()) start += 2
        val next = indexOf(body, delimiter, start)
        if (next < 0) break
        val chunkEnd = if (next >= 2 && body[next - 2] == '\r'.code.toByte()) next - 2 else next
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
        if (headerEnd in start until chunkEnd) {
            val headerText = String(body, start, headerEnd - start, Charsets.UTF_8)
            val headers = headerText.split("\r\n").associate {
                it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim()
            }
            val disposition = headers["content-disposition"].orEmpty()
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            parts += Part(name, filename, headers["content-type"], body.copyOfRange(headerEnd + 4, chunkEnd))
        }
        pos = next
    }
    return parts
}

private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
    if (needle.isEmpty()) return from
    var i = from
    outer@ while (i <= haystack.size - needle.size) {
        for (j in needle.indices) if (haystack[i + j] != needle[j]) { i++; continue@outer }
        return i
    }
    return -1
}

private fun parseQuery(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    val out = LinkedHashMap<String, String>()
    raw.split('&').forEach { part ->
        if (part.isEmpty()) return@forEach
        val k = URLDecoder.decode(part.substringBefore('='), Charsets.UTF_8)
        val v = URLDecoder.decode(part.substringAfter('=', ""), Charsets.UTF_8)
        if (k !in out) out[k] = v
    }
    return out
}

/**
 * The replacement backend. [start] binds 127.0.0.1 on [requestedPort] (0 picks a free port);
 * every record lives in memory for the life of this object. Calls are handled one at a time under
 * one lock, so the area classes need no locking of their own.
 */
class BackendServer(port: Int = 54321) {
    private val requestedPort = port
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val lock = Any()

    /** The bound port (the requested one before [start]). */
    val port: Int get() = server?.address?.port ?: requestedPort

    /** Base URL of this server, the value the app's SUPABASE_URL should hold. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    internal val blobs = Blobs()
    internal val auth = AuthApi(this)
    internal val profiles = ProfileApi(this)
    internal val invitations = InvitationsApi(this)
    internal val ideas = IdeasApi(this)
    internal val calendar = CalendarApi(this)
    internal val messaging = MessagingApi(this)
    internal val voice = VoiceApi(this)
    internal val misc = MiscApi(this)
    internal val rest = RestApi(this)

    private val functions = HashMap<String, Handler>()
    private val authRoutes = HashMap<String, Handler>()
    private val rpcs = HashMap<String, Handler>()
    private val tables = HashMap<String, Handler>()
    private val plainRoutes = LinkedHashMap<String, Handler>()

    internal fun function(name: String, h: Handler) { functions[name] = h }
    internal fun authRoute(name: String, h: Handler) { authRoutes[name] = h }
    internal fun rpc(name: String, h: Handler) { rpcs[name] = h }
    internal fun table(name: String, h: Handler) { tables[name] = h }
    /** A path prefix outside the three APIs (image files, LiveKit token check, OAuth page, feeds). */
    internal fun plain(prefix: String, h: Handler) { plainRoutes[prefix] = h }

    init {
        auth.register()
        profiles.register()
        invitations.register()
        ideas.register()
        calendar.register()
        messaging.register()
        voice.register()
        misc.register()
        rest.register()
        plain("/storage/v1/object/public/") { req -> blobs.serve(req.path.removePrefix("/storage/v1/object/public/")) }
    }

    fun start(): BackendServer {
        check(server == null) { "already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 64)
        http.createContext("/") { exchange -> handle(exchange) }
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        log("replacement backend listening on $baseUrl")
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The last one-time code sent to [email] (the server prints it in place of a mail). */
    fun lastOtp(email: String): String? = synchronized(lock) { auth.lastOtp(email) }

    /**
     * The link of the last mail to [email]: the sign-in link sent with each code
     * (https://app.example/app?token_hash=...) or an invite link (https://app.example/app/invite/<token>).
     */
    fun lastEmailLink(email: String): String? = synchronized(lock) { mailedLinks[email.trim().lowercase()] }

    private val mailedLinks = HashMap<String, String>()

    /** Stands in for sending a mail: the server log shows it and [lastEmailLink] returns its link. */
    internal fun mail(to: String, text: String, link: String) {
        mailedLinks[to.trim().lowercase()] = link
        log("MAIL to $to: $text ($link)")
    }

    /** Makes every issued access token expired, so the next user call answers 401. */
    fun expireAccessTokens() = synchronized(lock) { auth.expireAccessTokens() }

    /** Accounts (e-mails) whose beta access has not opened: host-mvp-profile refuses them with beta_gated. */
    private val betaGated = HashSet<String>()

    /** Keeps [email] out of the beta (true) or lets it in (false), as the operator's admission list does. */
    fun setBetaGated(email: String, gated: Boolean) = synchronized(lock) {
        if (gated) betaGated += email.trim().lowercase() else betaGated -= email.trim().lowercase()
    }

    internal fun isBetaGated(email: String): Boolean = email.trim().lowercase() in betaGated

    internal fun log(line: String) {
        println("[stub-backend] $line")
    }

    /** The signed-in user of a call, from its bearer token; 401 invalid_token otherwise. */
    internal fun user(req: Req): User = auth.userForToken(req.bearer())

    /** Same as [user], for a token passed some other way (e.g. the X-Google-Id-Token header). */
    internal fun userForToken(token: String?): User = auth.userForToken(token)

    private fun handle(exchange: HttpExchange) {
        val resp = try {
            val body = exchange.requestBody.use { it.readBytes() }
            val uri = exchange.requestURI
            val path = uri.rawPath.let { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            val query = parseQuery(uri.rawQuery)
            synchronized(lock) { route(exchange.requestMethod.uppercase(), path, query, exchange.requestHeaders, body) }
        } catch (e: HttpError) {
            Resp(e.status, e.body)
        } catch (e: Exception) {
            log("internal error: $e")
            e.printStackTrace()
            Resp(500, mapOf("error" to "internal_error", "message" to (e.message ?: e.javaClass.simpleName)))
        }
        try {
            val bytes = resp.raw ?: gson.toJson(resp.body).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", if (resp.raw != null) resp.contentType else "application/json; charset=utf-8")
            exchange.sendResponseHeaders(resp.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            log("could not write response: $e")
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, path: String, query: Map<String, String>, headers: Headers, body: ByteArray): Resp {
        fun req(sub: String) = Req(method, path, sub, query, headers, body)
        fun requireApiKey() {
            if (headers.getFirst("apikey").isNullOrBlank()) {
                throw HttpError(401, mapOf("error" to "missing_apikey", "message" to "No API key found in request"))
            }
        }
        when {
            path.startsWith("/functions/v1/") -> {
                requireApiKey()
                val rest = path.removePrefix("/functions/v1/")
                val name = rest.substringBefore('/')
                val h = functions[name] ?: throw HttpError(404, mapOf("error" to "not_found", "message" to "Function not found: $name"))
                return h(req(rest.substringAfter('/', "")))
            }
            path.startsWith("/auth/v1/") -> {
                requireApiKey()
                val name = path.removePrefix("/auth/v1/").trimEnd('/')
                val h = authRoutes[name] ?: throw HttpError(404, mapOf("error" to "not_found", "msg" to "Not found"))
                return h(req(name))
            }
            path.startsWith("/rest/v1/rpc/") -> {
                requireApiKey()
                val name = path.removePrefix("/rest/v1/rpc/").trimEnd('/')
                val h = rpcs[name] ?: throw HttpError(404, mapOf("code" to "PGRST202", "message" to "Could not find the function public.$name"))
                return h(req(name))
            }
            path.startsWith("/rest/v1/") -> {
                requireApiKey()
                val name = path.removePrefix("/rest/v1/").trimEnd('/')
                val h = tables[name] ?: throw HttpError(404, mapOf("code" to "42P01", "message" to "relation \"public.$name\" does not exist"))
                return h(req(name))
            }
        }
        for ((prefix, h) in plainRoutes) {
            if (path.startsWith(prefix)) return h(req(path.removePrefix(prefix)))
        }
        throw HttpError(404, mapOf("error" to "not_found"))
    }
}

/** Uploaded or generated images, served under /storage/v1/object/public/<key>. */
internal class Blobs {
    private class Blob(val bytes: ByteArray, val contentType: String)
    private val items = HashMap<String, Blob>()
    private val lazyItems = HashMap<String, () -> ByteArray>()

    fun put(key: String, bytes: ByteArray, contentType: String) { items[key] = Blob(bytes, contentType) }

    /** Registers a PNG that is drawn on first request. */
    fun putLazyPng(key: String, draw: () -> ByteArray) { lazyItems[key] = draw }

    fun remove(key: String) { items.remove(key); lazyItems.remove(key) }

    fun serve(key: String): Resp {
        items[key]?.let { return Resp(200, null, it.bytes, it.contentType) }
        lazyItems[key]?.let { draw ->
            val png = draw()
            items[key] = Blob(png, "image/png")
            return Resp(200, null, png, "image/png")
        }
        throw HttpError(404, mapOf("error" to "not_found", "message" to "Object not found"))
    }
}

/** Reads width and height from a JPEG or PNG header; null when the bytes are neither. */
internal fun imageSize(bytes: ByteArray): Pair<Int, Int>? {
    if (bytes.size > 24 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()) {
        fun be(i: Int) = ((bytes[i].toInt() and 0xff) shl 24) or ((bytes[i + 1].toInt() and 0xff) shl 16) or
            ((bytes[i + 2].toInt() and 0xff) shl 8) or (bytes[i + 3].toInt() and 0xff)
        return be(16) to be(20)
    }
    if (bytes.size > 4 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) {
        var i = 2
        while (i + 9 < bytes.size) {
            if (bytes[i] != 0xFF.toByte()) { i++; continue }
            val marker = bytes[i + 1].toInt() and 0xff
            val len = ((bytes[i + 2].toInt() and 0xff) shl 8) or (bytes[i + 3].toInt() and 0xff)
            if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                val h = ((bytes[i + 5].toInt() and 0xff) shl 8) or (bytes[i + 6].toInt() and 0xff)
                val w = ((bytes[i + 7].toInt() and 0xff) shl 8) or (bytes[i + 8].toInt() and 0xff)
                return w to h
            }
            i += 2 + len
        }
    }
    return null
}

/** A copy of nested maps and lists, so later edits of the original don't reach it. */
internal fun deepCopy(v: Any?): Any? = when (v) {
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k.toString()] = deepCopy(x) } }
    is List<*> -> v.map { deepCopy(it) }
    else -> v
}

/** Collects bytes; a tiny helper for the PNG writer. */
internal fun bytesOf(block: (ByteArrayOutputStream) -> Unit): ByteArray = ByteArrayOutputStream().also(block).toByteArray()
