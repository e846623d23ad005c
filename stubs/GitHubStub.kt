// Stand-in for the GitHub REST API (api.github.com) as the testing kit calls it: the recursive git
// tree, the contents API (GET file / directory, raw media type for files over 1 MB, PUT, DELETE)
// over files it keeps in memory, with git blob SHA-1s, ETag / If-None-Match and rate-limit
// headers. Any bearer token is accepted.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Unlike GitHub, every repository here exists from its first request, so an unknown owner/repo
 * never answers 404. Directory shas in both the tree and the contents listings are SHA-1s of the
 * path rather than git tree ids, so they change only when the path does, not when files under the
 * directory change.
 */
class GitHubStub {
    private var server: HttpServer? = null
    private val repos = ConcurrentHashMap<String, MutableMap<String, ByteArray>>()
    private var requests = 0

    /** Called before a PUT is applied, with the path (e.g. to let another writer change the file first). */
    @Volatile var beforePut: ((String) -> Unit)? = null

    /** The files of "owner/repo", by path. */
    fun repo(fullName: String): MutableMap<String, ByteArray> =
        repos.getOrPut(fullName) { java.util.Collections.synchronizedMap(sortedMapOf()) }

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/repos/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.isNotBlank() != true) {
            return reply(ex, 401, error("Requires authentication"))
        }
        // /repos/{owner}/{repo}/(git/trees/{branch} | contents/{path})
        val parts = ex.requestURI.path.removePrefix("/repos/").split('/', limit = 4)
        if (parts.size < 3) return reply(ex, 404, error("Not Found"))
        val files = repo("${parts[0]}/${parts[1]}")
        val rest = parts.drop(2).joinToString("/")
        when {
            // The branch after git/trees/ and any recursive query are ignored, and the whole tree
            // is always listed. GitHub resolves the ref, and without recursive it lists only the
            // top level.
            rest.startsWith("git/trees/") && ex.requestMethod == "GET" -> get(ex, tree(files))
            rest == "contents" || rest.startsWith("contents/") -> {
                val path = rest.removePrefix("contents").trim('/')
                when (ex.requestMethod) {
                    "GET" -> files[path]?.takeIf { ex.requestHeaders.getFirst("Accept") == RAW }?.let { reply(ex, 200, it) }
                        ?: get(ex, contents(files, path))
                    "PUT" -> write(ex, files, path)
                    "DELETE" -> remove(ex, files, path)
                    else -> reply(ex, 405, error("Method Not Allowed"))
                }
            }
            else -> reply(ex, 404, error("Not Found"))
        }
    }

    private fun tree(files: Map<String, ByteArray>): JsonElement {
        val snapshot = synchronized(files) { files.toMap() }
        val dirs = snapshot.keys.flatMap { p -> p.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" } }.toSortedSet()
        val entries = dirs.map { Triple(it, "tree", sha1(it.toByteArray())) } +
            snapshot.map { (p, d) -> Triple(p, "blob", blobSha(d)) }
        return buildJsonObject {
            // The tree's own sha here hashes the listing; it only has to change when the listing does.
            put("sha", sha1(entries.joinToString("\n") { "${it.first}\u0000${it.third}" }.toByteArray()))
            put("tree", buildJsonArray {
                entries.sortedBy { it.first }.forEach { (p, t, s) -> add(buildJsonObject { put("path", p); put("type", t); put("sha", s) }) }
            })
            put("truncated", false)
        }
    }

    private fun contents(files: Map<String, ByteArray>, path: String): JsonElement? {
        files[path]?.let { data ->
            return buildJsonObject {
                put("type", "file"); put("name", path.substringAfterLast('/')); put("path", path)
                put("sha", blobSha(data))
                // Over 1 MB GitHub leaves content empty with encoding "none"; the raw media type has the bytes.
                put("encoding", if (data.size > 1 shl 20) "none" else "base64")
                put("content", if (data.size > 1 shl 20) "" else Base64.getMimeEncoder(60, "\n".toByteArray()).encodeToString(data))
            }
        }
        val prefix = if (path.isEmpty()) "" else "$path/"
        val children = synchronized(files) { files.filterKeys { it.startsWith(prefix) } }
        if (children.isEmpty()) return null
        val items = children.entries.groupBy { it.key.removePrefix(prefix).substringBefore('/') }
        return JsonArray(items.map { (name, list) ->
            val single = list.singleOrNull()?.takeIf { it.key == prefix + name }
            buildJsonObject {
                put("name", name); put("path", prefix + name)
                put("sha", single?.let { blobSha(it.value) } ?: sha1((prefix + name).toByteArray()))
                put("type", if (single != null) "file" else "dir")
            }
        })
    }

    private fun get(ex: HttpExchange, body: JsonElement?) {
        if (body == null) return reply(ex, 404, error("Not Found"))
        val text = body.toString()
        val etag = "\"${sha1(text.toByteArray())}\""
        ex.responseHeaders.add("ETag", etag)
        if (ex.requestHeaders.getFirst("If-None-Match") == etag) return reply(ex, 304, null, billed = false)
        reply(ex, 200, text)
    }

    private fun write(ex: HttpExchange, files: MutableMap<String, ByteArray>, path: String) {
        val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val data = Base64.getMimeDecoder().decode(req["content"]?.jsonPrimitive?.content ?: return reply(ex, 422, error("content is required")))
        // The commit message, branch and committer fields are ignored, and the reply holds no
        // commit object, unlike GitHub, which requires a message and returns the new commit.
        beforePut?.invoke(path)
        val sent = req["sha"]?.jsonPrimitive?.content
        synchronized(files) {
            val current = files[path]
            if (current != null && sent == null) return reply(ex, 422, error("Invalid request.\n\n\"sha\" wasn't supplied."))
            if (current != null && sent != blobSha(current)) return reply(ex, 409, error("$path does not match $sent"))
            files[path] = data
            val content = buildJsonObject { put("name", path.substringAfterLast('/')); put("path", path); put("sha", blobSha(data)) }
            reply(ex, if (current == null) 201 else 200, buildJsonObject { put("content", content) }.toString())
        }
    }

    private fun remove(ex: HttpExchange, files: MutableMap<String, ByteArray>, path: String) {
        val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject
        val sent = req["sha"]?.jsonPrimitive?.content
        synchronized(files) {
            val current = files[path] ?: return reply(ex, 404, error("Not Found"))
            if (sent.isNullOrEmpty()) return reply(ex, 422, error("Invalid request.\n\n\"sha\" wasn't supplied."))
            if (sent != blobSha(current)) return reply(ex, 409, error("$path does not match $sent"))
            files.remove(path)
            reply(ex, 200, buildJsonObject { put("content", JsonNull) }.toString())
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String?, billed: Boolean = true) =
        reply(ex, code, body?.toByteArray() ?: ByteArray(0), billed)

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray, billed: Boolean = true) {
        // The count never resets, and requests past zero are still served with a negative
        // remaining figure, unlike GitHub, which refuses them until the reset time.
        val remaining = synchronized(this) { if (billed) requests++; 5000 - requests }
        ex.responseHeaders.add("X-RateLimit-Limit", "5000")
        ex.responseHeaders.add("X-RateLimit-Remaining", "$remaining")
        ex.responseHeaders.add("X-RateLimit-Reset", "${System.currentTimeMillis() / 1000 + 3600}")
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun error(message: String): String =
        JsonObject(mapOf("message" to JsonPrimitive(message), "documentation_url" to JsonPrimitive("https://docs.github.com/rest"))).toString()

    companion object {
        private const val RAW = "application/vnd.github.raw+json"

        /** Git's blob id: SHA-1 of "blob <size>\0" followed by the bytes. */
        fun blobSha(data: ByteArray): String = sha1("blob ${data.size}\u0000".toByteArray() + data)

        private fun sha1(data: ByteArray): String =
            MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }
    }
}
