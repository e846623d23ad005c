/*
 * Names the kinds of configuration entry, each serialized under the camelCase string in its
 * SerialName.
 */
package com.jalletia.android.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * By default, decoding a string that is not one of these six names fails.
 */
@Serializable
enum class ConfigType {
    @SerialName("timePicker") TIME_PICKER,
    @SerialName("numberEntry") NUMBER_ENTRY,
    @SerialName("textEntry") TEXT_ENTRY,
    @SerialName("dailyDuration") DAILY_DURATION,
    @SerialName("stepGoal") STEP_GOAL,
    @SerialName("sleepSchedule") SLEEP_SCHEDULE
}
