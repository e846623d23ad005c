/*
 * Estimates meditation time from timestamped text readings in video sessions and checks a day
 * against a minute target. Each reading whose text matches a keyword is credited the time until
 * the next reading, capped per reading. dailyResult then sums that time across all sessions.
 */
package com.jalletia.android.domain

import com.jalletia.android.data.VideoVerificationSession

object MeditationVerifier {
    private val MEDITATION_KEYWORDS = listOf(
        "meditat", "eyes closed", "sitting still", "cross-legged",
        "lotus", "calm", "breathing", "stillness"
    )

    fun isMeditationDescription(text: String): Boolean {
        val lower = text.lowercase()
        // Substring match on lowercased text, so "Meditating quietly" matches "meditat".
        return MEDITATION_KEYWORDS.any { lower.contains(it) }
    }

    fun meditationSeconds(session: VideoVerificationSession): Double {
        // Sorting matters because each span runs to the next element in this list.
        val sorted = session.readings.sortedBy { it.at }
        var total = 0.0

        sorted.forEachIndexed { index, reading ->
            if (isMeditationDescription(reading.text)) {
                // A matching reading counts until the next reading (or the session end), capped per reading.
                val end = sorted.getOrNull(index + 1)?.at ?: session.endedAt
                val span = (end - reading.at).inWholeMilliseconds / 1000.0
                // A negative span becomes zero. With readings at 0 s and 300 s and the end at 330
                // s, both matching, the credit is 120 + 30.
                total += minOf(maxOf(span, 0.0), MAX_READING_SPAN_SECONDS)
            }
        }
        return total
    }

    fun dailyResult(sessions: List<VideoVerificationSession>, requiredMinutes: Int): MeditationDayResult {
        val requiredSeconds = requiredMinutes * 60.0
        val detected = sessions.sumOf { meditationSeconds(it) }
        // Detected minutes in the summary are truncated, so 29.9 minutes shows "29" and fails a
        // 30-minute target.
        val verified = detected >= requiredSeconds
        val summary = if (verified) {
            "Detected ${(detected / 60).toInt()} min of meditation (required $requiredMinutes)."
        } else {
            "Only ${(detected / 60).toInt()} of $requiredMinutes required minutes detected."
        }
        return MeditationDayResult(verified, detected, requiredSeconds, summary)
    }

    const val MAX_READING_SPAN_SECONDS = 120.0
}
