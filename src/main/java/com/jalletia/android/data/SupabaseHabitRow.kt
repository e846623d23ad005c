/*
 * Converts habits between the app's nested UserHabit model and a flat, serializable row whose
 * fields carry snake_case column names. The companion's from builds a row from a habit, and
 * toUserHabit rebuilds the habit from a decoded row. Verification types are stored as strings,
 * written through the raw extension and read back through verificationTypeFrom. A habit location
 * is split into four nullable columns and reassembled only when both coordinates are present.
 */
package com.jalletia.android.data

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Gives the string written to the verification_method_type column. The when has no else branch, so
 * adding a VerificationType constant will not compile until it gets a string here.
 */
val VerificationType.raw: String
    get() = when (this) {
        VerificationType.PHOTO -> "photo"
        VerificationType.HEALTH -> "health"
        VerificationType.SCREEN_TIME -> "screenTime"
        VerificationType.VIDEO -> "video"
        VerificationType.ACTIVITY -> "activity"
        VerificationType.JOURNAL -> "journal"
        VerificationType.MANUAL -> "manual"
        VerificationType.STEP_COUNT -> "stepCount"
        VerificationType.LOCATION -> "location"
    }

/**
 * SerialName maps each property to its column name, and the two Instant fields travel as ISO-8601
 * strings. Properties with defaults can be absent from decoded input; for example, a row without a
 * verification_method_type column decodes as "manual".
 */
@Serializable
data class SupabaseHabitRow(
    val id: String? = null,
    @SerialName("user_id")
    val userId: String,
    @SerialName("template_name")
    val templateName: String,
    val icon: String = "",
    val color: String = "",
    @SerialName("config_value")
    val configValue: String = "",

    // Verification method fields (flattened)
    @SerialName("verification_method_name")
    val verificationMethodName: String = "",
    @SerialName("verification_method_icon")
    val verificationMethodIcon: String = "",
    @SerialName("verification_method_type")
    val verificationMethodType: String = "manual",

    // Optional verification data
    @SerialName("step_goal")
    val stepGoal: Int? = null,

    // Location fields (flattened)
    @SerialName("location_latitude")
    val locationLatitude: Double? = null,
    @SerialName("location_longitude")
    val locationLongitude: Double? = null,
    @SerialName("location_name")
    val locationName: String? = null,
    @SerialName("location_radius")
    val locationRadius: Double? = null,

    // State
    @SerialName("is_completed_today")
    val isCompletedToday: Boolean = false,
    val streak: Int = 0,
    @SerialName("last_completed_date")
    @Serializable(with = InstantIso8601Serializer::class)
    val lastCompletedDate: Instant? = null,

    // Timestamps
    @SerialName("created_at")
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant? = null
) {
    companion object {
        /**
         * Flattens the nested verification method into three columns. A null habit location leaves
         * all four location columns null. createdAt is not copied and keeps its null default.
         */
        fun from(habit: UserHabit, userId: String): SupabaseHabitRow {
            return SupabaseHabitRow(
                id = habit.id,
                userId = userId,
                templateName = habit.templateName,
                icon = habit.icon,
                color = habit.color,
                configValue = habit.configValue,
                verificationMethodName = habit.verificationMethod.name,
                verificationMethodIcon = habit.verificationMethod.icon,
                verificationMethodType = habit.verificationMethod.type.raw,
                stepGoal = habit.stepGoal,
                locationLatitude = habit.location?.latitude,
                locationLongitude = habit.location?.longitude,
                locationName = habit.location?.locationName,
                locationRadius = habit.location?.radius,
                isCompletedToday = habit.isCompletedToday,
                streak = habit.streak,
                lastCompletedDate = habit.lastCompletedDate
            )
        }

        /**
         * Reverses raw for the type column. Both "photo" and "video" give VIDEO. Any other
         * unrecognised string, including an empty one, falls back to MANUAL rather than failing.
         */
        fun verificationTypeFrom(raw: String): VerificationType =
            when (raw) {
                "health" -> VerificationType.HEALTH
                "activity" -> VerificationType.ACTIVITY
                "screenTime" -> VerificationType.SCREEN_TIME
                "photo", "video" -> VerificationType.VIDEO
                "journal" -> VerificationType.JOURNAL
                "stepCount" -> VerificationType.STEP_COUNT
                "location" -> VerificationType.LOCATION
                else -> VerificationType.MANUAL
            }
    }

    /**
     * The row has no description column, so the method name fills both id and name.
     */
    fun toUserHabit(): UserHabit = UserHabit(
        id = id,
        templateName = templateName,
        icon = icon,
        color = color,
        configValue = configValue,
        verificationMethod = VerificationMethod(
            id = verificationMethodName,
            name = verificationMethodName,
            icon = verificationMethodIcon,
            type = verificationTypeFrom(verificationMethodType)
        ),
        stepGoal = stepGoal,
        location = if (locationLatitude != null && locationLongitude != null) {
            // The location is rebuilt only when both coordinates are non-null. For example,
            // latitude 52.1 with a null longitude yields no location, even if a name and radius
            // are stored. A missing name becomes an empty string, and a missing radius becomes
            // 100.0.
            HabitLocation(
                latitude = locationLatitude,
                longitude = locationLongitude,
                locationName = locationName ?: "",
                radius = locationRadius ?: 100.0
            )
        } else null,
        isCompletedToday = isCompletedToday,
        streak = streak,
        lastCompletedDate = lastCompletedDate,
        createdAt = createdAt
    )
}
