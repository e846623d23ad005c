// Plain stand-in for the backend's AI grading of proof videos: the grade_video_verification RPC
// that SharedVerificationClient.grade calls (served by BackendStub). There is no AI here: the
// verdict is derived from the request alone (the frames sent and the candidate habits), and its
// reasoning says that it comes from a stand-in.
package stubs

import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object GradingStub {
    /** Requests graded so far. */
    @Volatile var calls = 0

    /**
     * The status and body answering [args] (`frames`: base64 images, `candidates`: id, name,
     * description). Fewer than two non-empty frames show no activity and are refused (422);
     * otherwise the first candidate is the match.
     */
    fun grade(args: JsonObject?): Pair<Int, JsonElement> {
        calls++
        val frames = args?.get("frames")?.jsonArray.orEmpty().map { Base64.getDecoder().decode(it.jsonPrimitive.content) }
        val candidates = args?.get("candidates")?.jsonArray.orEmpty().map { it.jsonObject }
        val readable = frames.count { it.isNotEmpty() }
        if (candidates.isEmpty() || readable < 2) {
            return 422 to buildJsonObject {
                put("code", "P0001")
                put("message", "Stand-in grader: needs two frames or more and a habit, got $readable frames and ${candidates.size} habits")
                put("details", JsonNull)
                put("hint", JsonNull)
            }
        }
        val match = candidates.first()
        return 200 to buildJsonObject {
            put("matchedHabitId", match["id"] ?: JsonNull)
            put("activityLabel", match["name"] ?: JsonNull)
            put("reasoning", "Stand-in grader, no AI: $readable frames received; matched the first of ${candidates.size} candidate habits.")
        }
    }
}
