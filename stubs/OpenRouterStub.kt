// Stand-in for OpenRouter's chat completions API (POST {base}/chat/completions), a plain stand-in:
// no model runs; each sentence of the user's prompt becomes one drafted testable, sent back as the
// message content in the reply shape chosen by [OpenRouterStub.shape].
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Any non-blank key is accepted and options such as stream are ignored, so the reply is always one
 * JSON completion, never the server-sent events OpenRouter uses when streaming.
 */
class OpenRouterStub {
    /** The reply shapes a model gives: a fenced bare array, or the array under "pelmetra" or "items". */
    enum class Shape { FENCED_ARRAY, PELMETRA, ITEMS }

    @Volatile var shape = Shape.PELMETRA
    private var server: HttpServer? = null

    /** Starts the server; returns the API base (what `pelmetra.openrouter.url` takes). */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/api/v1/chat/completions") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/api/v1"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return reply(ex, 405, """{"error":{"message":"Method Not Allowed"}}""")
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.isNotBlank() != true) {
            return reply(ex, 401, """{"error":{"message":"No auth credentials found","code":401}}""")
        }
        val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val prompt = req["messages"]!!.jsonArray.last { it.jsonObject["role"]?.jsonPrimitive?.content == "user" }
            .jsonObject["content"]!!.jsonPrimitive.content
        val drafts = JsonArray(prompt.split('\n', '.', '!', '?').map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
            buildJsonObject {
                put("description", line)
                put("test_instructions", buildJsonArray { add(JsonPrimitive("Open the app")); add(JsonPrimitive("Check: $line")) })
            }
        })
        val content = when (shape) {
            Shape.FENCED_ARRAY -> "```json\n$drafts\n```"
            Shape.PELMETRA -> buildJsonObject { put("pelmetra", drafts) }.toString()
            Shape.ITEMS -> buildJsonObject { put("items", drafts) }.toString()
        }
        val body = buildJsonObject {
            put("id", "gen-${System.nanoTime()}")
            // Any model name is echoed back unchecked, and null when absent; the body has no
            // usage, object or created fields, which OpenRouter's completions carry.
            put("model", req["model"]?.jsonPrimitive?.content)
            put("choices", buildJsonArray {
                add(buildJsonObject {
                    put("index", 0)
                    put("finish_reason", "stop")
                    put("message", buildJsonObject { put("role", "assistant"); put("content", content) })
                })
            })
        }
        reply(ex, 200, body.toString())
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
