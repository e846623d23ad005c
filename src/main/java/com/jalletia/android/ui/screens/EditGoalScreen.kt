/*
 * Shows the goal editor for one habit found by habitId in the view model's habit list. It seeds
 * local editor state from the habit's stored configValue, and from stepGoal for step goals. It
 * shows the one editor chosen by the habit's config type. On Save it writes a freshly formatted
 * configValue back through updateHabit and navigates back. The private helpers come in reader and
 * writer pairs, so each parser reads back what its formatter wrote: leadingInt with
 * resolvedValue's counts, parseCanonicalTime with canonicalTime, and parseDisplayTime with
 * displayTime.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.jalletia.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalletia.android.data.ConfigType
import com.jalletia.android.data.HabitTemplates
import com.jalletia.android.data.UserHabit
import com.jalletia.android.ui.components.ClayHabitIcon
import com.jalletia.android.ui.components.HabitObjectKind
import com.jalletia.android.ui.noRippleClickable
import com.jalletia.android.ui.theme.Paper
import java.util.Locale

// Edits an existing habit's goal config.
@Composable
fun EditGoalScreen(
    habitId: String,
    onBack: () -> Unit,
    vm: HabitsViewModel = hiltViewModel(),
) {
    val habits by vm.habits.collectAsStateWithLifecycle()
    val habit = habits.firstOrNull { it.id == habitId }
    // When no habit matches habitId, the screen navigates back once (from an effect, not during
    // composition) and renders nothing, so everything below can treat habit as non-null.
    if (habit == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }

    val color = habitColor(habit)
    val configType = HabitTemplates.configType(habit)
    val prompt = HabitTemplates.configPrompt(habit)
    // Only the digit run at the start counts, so "5 days/week" gives 5 and "30 min" gives 30. A
    // value that starts with no digit gives null, and the editor's default applies.
    val initialInt = leadingInt(habit.configValue)

    // All the editor states are built whatever the config type, but only the one matching
    // configType is shown and saved. Keying remember on habit.id reseeds them for a different
    // habit. Stored values are clamped, so "12 days/week" opens at 7.
    var weeklyDays by remember(habit.id) { mutableIntStateOf((initialInt ?: 3).coerceIn(1, 7)) }
    var durationMinutes by remember(habit.id) { mutableIntStateOf((initialInt ?: 10).coerceIn(5, 120)) }
    // A stored stepGoal wins over the number parsed from the text. For example, with stepGoal
    // null, "4500 steps in 30 min" seeds 4500; with nothing usable it seeds 3000.
    var dailySteps by remember(habit.id) { mutableIntStateOf((habit.stepGoal ?: initialInt ?: 3000).coerceIn(100, 10000)) }
    var textInput by remember(habit.id) { mutableStateOf(habit.configValue) }
    // Sleep values are stored as "22:30-07:00" and split at the dash. Without a dash both halves
    // are the whole string, so anything not in HH:mm form falls back to 22:30 and 07:00.
    val (bedHour, bedMinute) = remember(habit.id) { parseCanonicalTime(habit.configValue.substringBefore('-'), 22, 30) }
    val (wakeHour, wakeMinute) = remember(habit.id) { parseCanonicalTime(habit.configValue.substringAfter('-'), 7, 0) }
    // is24Hour = false only makes the picker show an AM/PM selector; the state's hour stays in
    // 0..23, which is what canonicalTime and displayTime expect.
    val bedtime = rememberTimePickerState(initialHour = bedHour, initialMinute = bedMinute, is24Hour = false)
    val wakeTime = rememberTimePickerState(initialHour = wakeHour, initialMinute = wakeMinute, is24Hour = false)
    // This parses the whole configValue and falls back to 6:00 AM when no time is found.
    val (startHour, startMinute) = remember(habit.id) { parseDisplayTime(habit.configValue, 6, 0) }
    val timeOfDay = rememberTimePickerState(
        initialHour = startHour,
        initialMinute = startMinute,
        is24Hour = false,
    )

    // Only an empty or whitespace-only app name blocks saving; every other editor holds a clamped
    // value.
    val canSave = !(configType == ConfigType.TEXT_ENTRY && textInput.isBlank())

    HabitEditorPage(title = "Edit Goal", onBack = onBack) {
        Box(Modifier.size(80.dp), contentAlignment = Alignment.Center) {
            ClayHabitIcon(kind = HabitObjectKind.of(habit), done = habit.isCompletedToday, modifier = Modifier.fillMaxSize().scale(1.16f))
        }

        Text(
            prompt, color = Paper.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, lineHeight = 28.sp,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        )

        when (configType) {
            ConfigType.TIME_PICKER -> {
                Wheel(timeOfDay, color)
            }
            ConfigType.NUMBER_ENTRY -> {
                // Weekly days move by one, and the guards keep them within 1..7.
                Stepper(
                    value = weeklyDays.toString(),
                    onMinus = { if (weeklyDays > 1) weeklyDays-- },
                    onPlus = { if (weeklyDays < 7) weeklyDays++ },
                )
            }
            ConfigType.DAILY_DURATION -> {
                // The duration moves in steps of 5 within 5..120. A stored 12 goes up to 17, not
                // 15, and pressing minus at 5 stays at 5.
                Stepper(
                    value = durationMinutes.toString(),
                    caption = if (durationMinutes == 1) "minute" else "minutes",
                    onMinus = { durationMinutes = (durationMinutes - 5).coerceAtLeast(5) },
                    onPlus = { durationMinutes = (durationMinutes + 5).coerceAtMost(120) },
                )
            }
            ConfigType.STEP_GOAL -> {
                // Steps move by 100 within 100..10000. For example, 9950 plus gives 10000, and 150
                // minus gives 100.
                Stepper(
                    value = dailySteps.toString(),
                    caption = "steps in 30 min",
                    onMinus = { dailySteps = (dailySteps - 100).coerceAtLeast(100) },
                    onPlus = { dailySteps = (dailySteps + 100).coerceAtMost(10000) },
                )
            }
            ConfigType.TEXT_ENTRY -> {
                Column(
                    Modifier.fillMaxWidth().background(Paper.raised, RoundedCornerShape(16.dp)).padding(16.dp),
                ) {
                    // The text is kept as typed and is trimmed only when it is saved.
                    EditorField(textInput, { textInput = it }, "App name (e.g., Instagram)")
                }
            }
            ConfigType.SLEEP_SCHEDULE -> {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    SleepRow("Bedtime", Icons.Filled.Bedtime, bedtime, color)
                    SleepRow("Wake up", Icons.Filled.WbSunny, wakeTime, color)
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // Save copies the habit with the new configValue. For STEP_GOAL it also sets stepGoal,
        // which takes precedence when the editor is next opened. The update goes to the view model
        // before the screen navigates back.
        PrimaryCapsuleButton("Save", color, enabled = canSave, onClick = {
            var updated = habit.copy(
                configValue = resolvedValue(configType, timeOfDay, bedtime, wakeTime, weeklyDays, durationMinutes, dailySteps, textInput)
            )
            if (configType == ConfigType.STEP_GOAL) {
                updated = updated.copy(stepGoal = dailySteps)
            }
            vm.updateHabit(updated)
            onBack()
        })
    }
}

/**
 * For example, "  45 min" gives 45, and "" gives null. A digit run too long for Int also gives
 * null.
 */
fun leadingInt(value: String): Int? = value.trim().takeWhile { it.isDigit() }.toIntOrNull()

/**
 * Both fields must be integers in range, so "07:05" gives (7, 5) and "24:00" gives the defaults.
 * Parts after the second colon are ignored.
 */
private fun parseCanonicalTime(value: String, defHour: Int, defMinute: Int): Pair<Int, Int> {
    val parts = value.trim().split(":")
    val parsedHour = parts.getOrNull(0)?.toIntOrNull()
    val parsedMinute = parts.getOrNull(1)?.toIntOrNull()
    return if (parsedHour != null && parsedMinute != null && parsedHour in 0..23 && parsedMinute in 0..59) {
        parsedHour to parsedMinute
    } else {
        defHour to defMinute
    }
}

/**
 * Zero padding turns (7, 5) into "07:05", the fixed form parseCanonicalTime reads back.
 */
private fun canonicalTime(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)

// Reads a 12-hour display string such as "7:30 PM" into a 24-hour pair.
private fun parseDisplayTime(value: String, defHour: Int, defMinute: Int): Pair<Int, Int> {
    // A narrow no-break space before AM/PM becomes a plain space, and uppercasing lets "pm" match.
    val cleaned = value.trim().replace('\u202f', ' ').uppercase(Locale.ROOT)
    // find takes the first h:mm anywhere in the text. When AM/PM is absent, the hour is read as
    // 24-hour, so "19:05" gives (19, 5).
    val match = Regex("(\\d{1,2}):(\\d{2})\\s*(AM|PM)?").find(cleaned) ?: return defHour to defMinute
    var h = match.groupValues[1].toIntOrNull() ?: return defHour to defMinute
    val m = match.groupValues[2].toIntOrNull() ?: return defHour to defMinute
    // "7:30 PM" becomes (19, 30), "12:15 AM" becomes (0, 15), and "12:00 PM" stays (12, 0).
    when (match.groupValues[3]) {
        "PM" -> if (h < 12) h += 12
        "AM" -> if (h == 12) h = 0
    }
    return h to m
}

/**
 * Hour 0 shows as "12:00 AM", 12 as "12:xx PM", and 13 as "1:xx PM".
 */
private fun displayTime(hour: Int, minute: Int): String {
    val period = if (hour < 12) "AM" else "PM"
    val displayHour = if (hour % 12 == 0) 12 else hour % 12
    // ASCII digits whatever the locale, since parseDisplayTime reads only those back.
    return "%d:%02d %s".format(Locale.ROOT, displayHour, minute, period)
}

/**
 * Formats the state of whichever editor matches configType into the stored string. The counts lead
 * with their number so that leadingInt can read them back, as in "3 days/week", "10 min" and "3000
 * steps in 30 min".
 */
private fun resolvedValue(
    configType: ConfigType,
    timeOfDay: TimePickerState,
    bedtime: TimePickerState,
    wakeTime: TimePickerState,
    weeklyDays: Int,
    durationMinutes: Int,
    dailySteps: Int,
    textInput: String,
): String = when (configType) {
    ConfigType.TIME_PICKER -> displayTime(timeOfDay.hour, timeOfDay.minute)
    // Only a count of 1 takes the singular "day".
    ConfigType.NUMBER_ENTRY -> if (weeklyDays == 1) "1 day/week" else "$weeklyDays days/week"
    ConfigType.DAILY_DURATION -> "$durationMinutes min"
    ConfigType.STEP_GOAL -> "$dailySteps steps in 30 min"
    ConfigType.TEXT_ENTRY -> textInput.trim()
    // A bedtime of 22:30 and a wake time of 7:00 give "22:30-07:00", which the screen splits at
    // the dash on the next edit.
    ConfigType.SLEEP_SCHEDULE -> {
        "${canonicalTime(bedtime.hour, bedtime.minute)}-${canonicalTime(wakeTime.hour, wakeTime.minute)}"
    }
}

@Composable
private fun Stepper(value: String, caption: String? = null, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 30.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
    ) {
        StepperButton(Icons.Filled.Remove, "Decrease", onMinus)
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(value, color = Paper.ink, fontSize = 54.sp, fontWeight = FontWeight.Bold)
            caption?.let { Text(it, color = Paper.soft, fontSize = 15.sp) }
        }
        StepperButton(Icons.Filled.Add, "Increase", onPlus)
    }
}

@Composable
private fun StepperButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    // Renders a 44 dp circular tap target that responds without a ripple; the description labels
    // the icon for accessibility.
    Box(
        Modifier.size(44.dp).background(Paper.raised, CircleShape).noRippleClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = description, tint = Paper.ink, modifier = Modifier.size(20.dp)) }
}

@Composable
private fun SleepRow(title: String, icon: ImageVector, state: TimePickerState, color: Color) {
    Column(
        Modifier.fillMaxWidth().background(Paper.raised, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The icon only decorates the title beside it, so it has no content description.
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
            Text(title, color = Paper.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Wheel(state, color)
    }
}

@Composable
private fun Wheel(state: TimePickerState, color: Color) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        TimePicker(
            state = state,
            colors = TimePickerDefaults.colors(
                clockDialColor = Paper.raised, clockDialSelectedContentColor = Paper.cream,
                clockDialUnselectedContentColor = Paper.ink, selectorColor = color, containerColor = Paper.paper,
                periodSelectorSelectedContainerColor = color.copy(alpha = 0.2f),
                periodSelectorSelectedContentColor = Paper.ink, periodSelectorUnselectedContentColor = Paper.soft,
                timeSelectorSelectedContainerColor = color.copy(alpha = 0.2f),
                timeSelectorSelectedContentColor = Paper.ink, timeSelectorUnselectedContentColor = Paper.soft,
            ),
        )
    }
}

/**
 * parseColor throws on strings it cannot read, and runCatching turns that into the sproutGreen
 * fallback.
 */
fun habitColor(habit: UserHabit): Color =
    runCatching { Color(android.graphics.Color.parseColor(habit.color)) }.getOrDefault(Paper.sproutGreen)
