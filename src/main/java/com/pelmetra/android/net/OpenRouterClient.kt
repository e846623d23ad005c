/*
 * Sends a free-form prompt to the OpenRouter chat completions endpoint and turns the model's reply
 * into a list of DraftTestable items. generatePelmetra builds the request JSON around a fixed
 * system prompt and runs the blocking OkHttp call on the IO dispatcher. It then checks the status,
 * pulls the first choice's message content and hands it to parseDrafts. Deliberate failures
 * surface as GenerateError subtypes for a missing key, a non-2xx status or unparseable content.
 */
package com.pelmetra.android.net

import com.pelmetra.android.PelmetraEnv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class OpenRouterClient(
    private val apiKey: String,
    private val model: String = "openrouter/z-ai/glm-5.1",
) {
    /**
     * ignoreUnknownKeys lets the model add extra fields to an item without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val systemPrompt = """You turn a single free-form bug report or feature idea into a small batch of concrete,
human-testable items. Respond ONLY with a JSON array of objects, each with:
  "description": a one-line title of what to verify, and
  "test_instructions": an array of short step strings a human follows on-device.
Keep each item focused and independently verifiable. No prose outside the JSON."""

    /**
     * The sealed hierarchy lets callers match every deliberate failure exhaustively; Http keeps
     * the raw response body for display or logging.
     */
    sealed class GenerateError(msg: String) : Exception(msg) {
        data object NoKey : GenerateError("No OpenRouter API key configured.")
        data class Http(val code: Int, val body: String) : GenerateError("OpenRouter error $code")
        data class Decode(val why: String) : GenerateError("Couldn't parse OpenRouter response: $why")
    }

    suspend fun generatePelmetra(userPrompt: String): List<DraftTestable> {
        // An empty or whitespace-only key fails here, before any request is built or sent.
        if (apiKey.isBlank()) throw GenerateError.NoKey

        val body = JSONObject().apply {
            put("model", model)
            put("temperature", 0.2)
            // json_object mode can make the model wrap the array in an object, which is why
            // parseDrafts also accepts "pelmetra" or "items" keys.
            put("response_format", JSONObject().put("type", "json_object"))
            put("messages", JSONArray().apply {
                put(JSONObject().put("role", "system").put("content", systemPrompt))
                put(JSONObject().put("role", "user").put("content", userPrompt))
            })
        }.toString()

        val req = Request.Builder()
            .url(System.getProperty("pelmetra.openrouter.url", "https://openrouter.ai/api/v1") + "/chat/completions")
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $apiKey")
            .header("HTTP-Referer", "https://pelmetra.example")
            .header("X-Title", "Pelmetra")
            .post(body.toRequestBody())
            .build()

        // execute() blocks, so it runs on Dispatchers.IO; use closes the response after the body
        // is read, and a missing body becomes "".
        val (code, text) = withContext(Dispatchers.IO) {
            PelmetraEnv.http.newCall(req).execute().use { resp ->
                (resp.code to (resp.body?.string() ?: ""))
            }
        }
        // Any status outside 200..299 throws with the body text attached.
        if (code !in 200..299) throw GenerateError.Http(code, text)

        // Only the first choice is read; a missing key or non-object reply becomes Decode carrying
        // the JSON error message.
        val content = runCatching {
            JSONObject(text).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content")
        }.getOrElse { throw GenerateError.Decode(it.message ?: "no content") }

        return parseDrafts(content)
    }

    /** Accepts a bare array OR `{ "pelmetra": [...] }` / `{ "items": [...] }`. */
    private fun parseDrafts(raw: String): List<DraftTestable> {
        val t = raw.trim()
        // Strip a markdown fence.
        val cleaned = if (t.startsWith("```")) {
            // For a reply of ```json, newline, [...], newline, ``` both fences come off and trim
            // drops the newlines, leaving just [...].
            t.removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        } else t

        // Bare array.
        runCatching { return json.decodeFromString(ListSerializer(DraftTestable.serializer()), cleaned) }

        runCatching {
            val o = JSONObject(cleaned)
            // "pelmetra" wins when both keys exist; the array is re-serialized so the same decoder
            // settings apply.
            val arr = when {
                o.has("pelmetra") -> o.getJSONArray("pelmetra")
                o.has("items") -> o.getJSONArray("items")
                else -> null
            }
            if (arr != null) {
                return json.decodeFromString(ListSerializer(DraftTestable.serializer()), arr.toString())
            }
        }
        // Reached when neither form decodes, including an object with neither key.
        throw GenerateError.Decode("not a recognizable pelmetra array")
    }
}
