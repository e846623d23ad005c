package com.jalletia.android.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.security.MessageDigest
import java.util.UUID

/**
 * Source of truth for the user's habits: mirrors [LocalHabitStore] and syncs with
 * the Supabase `habits` table.
 */
class HabitRepository(
    private val local: LocalHabitStore,
    private val supabase: SupabaseClient,
    private val auth: AuthRepository,
) {
    private val _habits = MutableStateFlow<List<UserHabit>>(emptyList())
    val habits: StateFlow<List<UserHabit>> = _habits.asStateFlow()

    /** Load cached habits for the current user. */
    fun loadLocal() {
        val userId = auth.currentUserId()
        val (habits, migrated) = HabitTemplates.enablingExerciseMultiVerification(
            local.getHabits(userId),
        )
        val ordered = habits.sortedByCanonicalDisplayOrder()
        _habits.value = ordered
        // The cache is only rewritten when the migration changed something.
        if (migrated) local.saveHabits(userId, ordered)
    }

    /** Pull habits from Supabase and merge over the local cache (remote wins/overrides). */
    suspend fun syncFromSupabase() {
        val userId = auth.currentUserId()
        if (userId.isEmpty()) return
        val remote = supabase.postgrest["habits"]
            .select {
                filter { eq("user_id", userId) }
                order("created_at", Order.ASCENDING)
            }
            .decodeList<SupabaseHabitRow>()
            .map { it.toUserHabit() }

        // Merge onto the in-memory set (the cache when it is empty), then reconcile
        // fields the remote schema doesn't persist.
        val baseline = _habits.value.ifEmpty { local.getHabits(userId) }
        // Cached habits without an id can't be matched and are skipped. Remote habits with no
        // cached match are used as they are.
        val byId = baseline.mapNotNull { h -> h.id?.let { it to h } }.toMap()
        val merged = remote.map { reconciled(it, byId[it.id]) }
        val (habits, migrated) = HabitTemplates.enablingExerciseMultiVerification(
            merged,
        )
        val ordered = habits.sortedByCanonicalDisplayOrder()
        // The cache is written before the flow is published, so observers never see state that
        // isn't stored.
        local.saveHabits(userId, ordered)
        _habits.value = ordered
        if (migrated) {
            // After a migration only exercise habits are written back. Each upsert fails on its
            // own without stopping the rest.
            ordered.filter { it.templateName.isExerciseHabitName() }.forEach { habit ->
                runCatching {
                    supabase.postgrest["habits"].upsert(listOf(SupabaseHabitRow.from(habit, userId)))
                }
            }
        }
    }

    /** Keep fields the [SupabaseHabitRow] schema doesn't persist from the cached copy. */
    private fun reconciled(remote: UserHabit, local: UserHabit?): UserHabit {
        if (local == null) return remote
        // Keep the cached location when the remote row has none.
        val withLocation = if (remote.location == null) remote.copy(location = local.location) else remote
        // Keep the cached verification methods; prepend the server's primary when it
        // isn't among them.
        val localMethods = local.effectiveVerificationMethods
        // With one or no cached method there is nothing to keep, so the remote methods win.
        if (localMethods.size <= 1) return withLocation
        val serverPrimary = remote.verificationMethod
        // The server's primary type always ends up in the list, first when it was missing.
        val methods = if (localMethods.any { it.type == serverPrimary.type }) localMethods
        else listOf(serverPrimary) + localMethods
        return withLocation.withVerificationMethods(methods)
    }

    /** Create or update a habit locally and upsert it to Supabase. */
    suspend fun upsert(habit: UserHabit) {
        val userId = auth.currentUserId()
        // Any habit with the same id is replaced, then the list is re-sorted.
        val updated = (_habits.value.filterNot { it.id == habit.id } + habit)
            .sortedByCanonicalDisplayOrder()
        _habits.value = updated
        local.saveHabits(userId, updated)
        // With no user id the change stays local only.
        if (userId.isNotEmpty()) {
            // Unlike the other remote writes, this one is not wrapped, so a failure throws after
            // local state is already updated.
            supabase.postgrest["habits"].upsert(listOf(SupabaseHabitRow.from(habit, userId)))
        }
    }

    /** Mark a habit complete for today and persist. No-op if already completed today. */
    suspend fun markCompleted(habit: UserHabit, attempt: VerificationAttempt) {
        if (habit.isCompletedToday) return
        // The streak grows when the last completion was the day before, holds on the same day and
        // starts again at 1 after a gap.
        val tz = TimeZone.currentSystemDefault()
        val day = attempt.date.toLocalDateTime(tz).date
        val updated = habit.copy(
            isCompletedToday = true,
            streak = when (habit.lastCompletedDate?.toLocalDateTime(tz)?.date) {
                day -> maxOf(habit.streak, 1)
                day.minus(1, DateTimeUnit.DAY) -> habit.streak + 1
                else -> 1
            },
            lastCompletedDate = attempt.date,
            verificationAttempts = (habit.verificationAttempts ?: emptyList()) + attempt,
        )
        upsert(updated)
        // This runs after the habit is saved. Its failure doesn't undo the completion.
        pushCompletionDay(updated, attempt)
    }

    /**
     * Best-effort upsert of a completion to the `verification_records` table, keyed by a
     * deterministic per-day UUID so later proofs for the same habit and day overwrite.
     * Failures are swallowed.
     */
    private suspend fun pushCompletionDay(habit: UserHabit, attempt: VerificationAttempt) {
        val userId = auth.currentUserId()
        val habitId = habit.id ?: return
        if (userId.isEmpty()) return
        val tz = TimeZone.currentSystemDefault()
        // The day is the device's current time zone date of the proof, so a later proof on the
        // same local day overwrites the same row.
        val day = attempt.date.toLocalDateTime(tz).date.toString()
        // Ids are lowercased so the same habit and day give the same record id whatever case the
        // ids arrive in.
        val id = completionDayId(userId.lowercase(), habitId.lowercase(), day)
        runCatching {
            supabase.postgrest["verification_records"].upsert(
                buildJsonObject {
                    put("id", JsonPrimitive(id))
                    put("user_id", JsonPrimitive(userId))
                    put("habit_id", JsonPrimitive(habitId))
                    put("timestamp", JsonPrimitive(attempt.date.toString()))
                    put("task_description", JsonPrimitive(habit.templateName))
                    put("is_verified", JsonPrimitive(true))
                    put("ai_response", JsonPrimitive(attempt.reason))
                },
            )
        }
    }

    /** Deterministic UUID (version 4 layout) derived from a SHA-256 of user, habit and day. */
    private fun completionDayId(userId: String, habitId: String, day: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("jalletia.completion|$userId|$habitId|$day".toByteArray())
        // A UUID is 16 bytes, so only the first half of the 32-byte SHA-256 digest is used.
        val bytes = digest.copyOf(16)
        // Set the version and variant bits.
        bytes[6] = (bytes[6].toInt() and 0x0f or 0x40).toByte()
        bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
        val hex = bytes.joinToString("") { "%02x".format(it) }
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
            "${hex.substring(16, 20)}-${hex.substring(20)}"
    }

    /** Add a new habit from a template. */
    suspend fun addHabit(template: HabitTemplate) {
        val method = template.defaultVerificationMethod
        upsert(
            UserHabit(
                id = UUID.randomUUID().toString(),
                templateName = template.name,
                icon = template.icon,
                color = template.color,
                configValue = template.defaultConfigValue,
                verificationMethod = method,
                verificationMethods = HabitTemplates.startingVerificationMethods(template, method),
                stepGoal = template.startingStepGoal,
                verificationDescription = template.habitDescription,
            ),
        )
    }

    /** Delete a habit locally and from Supabase. */
    suspend fun deleteHabit(habit: UserHabit) {
        val userId = auth.currentUserId()
        val updated = _habits.value.filterNot { it.id == habit.id }
        _habits.value = updated
        local.saveHabits(userId, updated)
        val habitId = habit.id
        if (userId.isNotEmpty() && habitId != null) {
            supabase.postgrest["habits"].delete {
                filter {
                    eq("id", habitId)
                    eq("user_id", userId)
                }
            }
        }
    }

    /**
     * Apply the video classification to the matched habit: a recording shorter than the
     * habit's required duration records a failed attempt without changing completion; a
     * proof recorded today completes the habit; a proof from a past day records a verified
     * attempt, keeps the streak at least 1 and advances `lastCompletedDate` without
     * completing today.
     */
    suspend fun applyClassification(
        matchedHabitId: String?,
        reasoning: String?,
        recordedAt: Instant,
        recordingSeconds: Long,
    ) {
        val habit = _habits.value.firstOrNull { it.id.equals(matchedHabitId, ignoreCase = true) }
            ?: return
        val required = habit.fixedDurationMinutes()
        val timezone = TimeZone.currentSystemDefault()
        val attempt = VerificationAttempt(
            id = UUID.randomUUID().toString(),
            date = recordedAt,
            methodType = VerificationType.VIDEO,
            source = VerificationAttemptSource.VIDEO_AI,
            success = false,
            reason = reasoning.orEmpty(),
        )

        // Enforce the required duration client-side.
        if (required != null && recordingSeconds < required * 60L) {
            val failed = attempt.copy(
                reason = "tooShort: ${recordingSeconds}s < ${required}m",
            )
            // A too-short proof only appends the failed attempt. Completion, streak and
            // lastCompletedDate stay unchanged.
            upsert(
                habit.copy(
                    verificationAttempts = (habit.verificationAttempts ?: emptyList()) + failed,
                ),
            )
            return
        }

        // Past and today are compared as local calendar dates, not by elapsed hours.
        val isPastDay = recordedAt.toLocalDateTime(timezone).date !=
            Clock.System.now().toLocalDateTime(timezone).date
        if (!isPastDay) {
            markCompleted(habit, attempt.copy(success = true))
            return
        }
        val last = habit.lastCompletedDate
        // lastCompletedDate never moves backwards: a proof older than the stored date keeps the
        // stored date.
        val lastDone = if (last != null && recordedAt <= last) last else recordedAt
        val updated = habit.copy(
            streak = if (habit.streak == 0) 1 else habit.streak,
            lastCompletedDate = lastDone,
            verificationAttempts = (habit.verificationAttempts ?: emptyList()) +
                attempt.copy(success = true),
        )
        upsert(updated)
    }

    /**
     * Required proof duration in minutes, matched by name: brushing teeth needs 2 minutes.
     * Other habits have no duration gate (null).
     */
    private fun UserHabit.fixedDurationMinutes(): Int? =
        templateName.lowercase().let { name ->
            if ("brush" in name || "tooth" in name || "teeth" in name) 2 else null
        }

    /**
     * Reset the completed-today flag on habits whose last completion isn't today.
     * The streak is left unchanged.
     */
    suspend fun refreshDailyStatus() {
        val tz = TimeZone.currentSystemDefault()
        val today = Clock.System.now().toLocalDateTime(tz).date
        val userId = auth.currentUserId()
        var changed = false
        val updated = _habits.value.map { h ->
            val last = h.lastCompletedDate?.toLocalDateTime(tz)?.date
            // The flag is cleared when there is no last completion or it falls on an earlier day.
            if (h.isCompletedToday && (last == null || last != today)) {
                changed = true
                h.copy(isCompletedToday = false)
            } else {
                h
            }
        }
        // With nothing reset, neither the cache nor Supabase is written.
        if (!changed) return
        _habits.value = updated
        local.saveHabits(userId, updated)
        if (userId.isNotEmpty()) {
            // Every habit not completed today is pushed, not only the ones just reset. Failures
            // are ignored per row.
            updated.filter { !it.isCompletedToday }.forEach { habit ->
                runCatching {
                    supabase.postgrest["habits"].upsert(
                        listOf(SupabaseHabitRow.from(habit, userId)),
                    )
                }
            }
        }
    }
}
