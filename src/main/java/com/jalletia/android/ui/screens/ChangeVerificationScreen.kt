/*
 * Lets the user choose which verification methods a habit accepts and, while step counting is
 * among them, set a step goal. All edits stay in local Compose state until Save.
 * ChangeVerificationScreen finds the habit in the view model's list and draws one VerificationCard
 * per option from HabitTemplates. It shows StepGoalEditor only while STEP_COUNT is selected. Save
 * filters the options by the selected types, applies them with withVerificationMethods, may copy
 * in the step goal, and calls updateHabit before onBack.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalletia.android.data.ConfigType
import com.jalletia.android.data.HabitTemplates
import com.jalletia.android.data.UserHabit
import com.jalletia.android.data.VerificationMethod
import com.jalletia.android.data.VerificationType
import com.jalletia.android.ui.BHHaptics
import com.jalletia.android.ui.noRippleClickable
import com.jalletia.android.ui.theme.Paper

/**
 * Change verification. A habit can verify in more than one way; any one
 * check-in completes it for the day. This screen toggles which verifications the
 * habit accepts and, whenever step count is among them, the steps-within-30-min
 * goal. Saving writes the resulting verification methods through [HabitsViewModel].
 */
@Composable
fun ChangeVerificationScreen(
    habitId: String,
    onBack: () -> Unit,
    vm: HabitsViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection, so any change to the habit list recomposes the screen and
    // repeats the lookup below.
    val habits by vm.habits.collectAsStateWithLifecycle()
    // If the habit is no longer in the list, this leaves the screen through onBack once (from an
    // effect, not during composition) and returns without drawing anything.
    val habit = habits.firstOrNull { it.id == habitId } ?: run { LaunchedEffect(Unit) { onBack() }; return }
    val color = habitColor(habit)
    // Recomputed on every recomposition; the cards and the Save filter both use this list, so
    // their order follows the template, not the order of taps.
    val options = HabitTemplates.verificationOptions(habit)

    // Local edits only; nothing persists until the user taps Save.
    val selectedTypes = remember(habit.id) {
        // Seeded from the habit's current method types, with duplicates removed so each type
        // toggles as one entry. Keying remember on habit.id keeps the edits when the list re-emits
        // the same habit and resets them only for a different id.
        mutableStateListOf<VerificationType>().apply {
            addAll(habit.effectiveVerificationMethods.map { it.type }.distinct())
        }
    }
    // Falls back to 500 when the habit has no stored goal; it is keyed on habit.id for the same
    // reason as the selection.
    var stepGoal by remember(habit.id) { mutableIntStateOf(habit.stepGoal ?: 500) }
    // Read from the snapshot list on each recomposition, so the step editor appears and disappears
    // as soon as the step card is toggled.
    val isStepCount = selectedTypes.contains(VerificationType.STEP_COUNT)

    HabitEditorPage(title = "Verification", onBack = onBack) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "How would you like to verify?",
                color = Paper.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            // With a single option there is nothing to combine, so the subtitle changes to a plain
            // daily check-in message.
            Text(
                if (options.size > 1) "Turn on every method you want. Completing any one counts for the day."
                else "We'll check in daily to confirm your progress",
                color = Paper.soft, fontSize = 15.sp,
            )

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                options.forEach { method ->
                    val place = habit.location?.locationName.orEmpty()
                    VerificationCard(
                        method = method,
                        placeName = place,
                        isSelected = selectedTypes.contains(method.type),
                        color = color,
                        onClick = {
                            if (selectedTypes.contains(method.type)) {
                                // Deselecting is ignored when this is the only selected type, so
                                // at least one entry always remains. The count also includes any
                                // initially selected type that has no card here.
                                if (selectedTypes.size > 1) selectedTypes.remove(method.type)
                            } else {
                                selectedTypes.add(method.type)
                            }
                        },
                    )
                }
            }
            if (isStepCount) {
                StepGoalEditor(
                    stepGoal = stepGoal,
                    color = color,
                    onMinus = { stepGoal = (stepGoal - 100).coerceAtLeast(100) },
                    onPlus = { stepGoal = (stepGoal + 100).coerceAtMost(10000) },
                )
            }
        }
        PrimaryCapsuleButton("Save", color) {
            // Types selected without a matching option are dropped here. If nothing survives, the
            // habit's existing single verificationMethod is kept, so the saved list is never
            // empty.
            val methods = options.filter { it.type in selectedTypes }
                .ifEmpty { listOf(habit.verificationMethod) }
            val base = habit.withVerificationMethods(methods)
            // The step goal is written only while STEP_COUNT is selected; otherwise base keeps
            // whatever stepGoal the habit had. configValue is rewritten only for STEP_GOAL habits,
            // so a goal of 700 becomes "700 steps in 30 min".
            val updated = if (isStepCount) {
                base.copy(
                    configValue = if (HabitTemplates.configType(habit) == ConfigType.STEP_GOAL)
                        "$stepGoal steps in 30 min" else habit.configValue,
                    stepGoal = stepGoal,
                )
            } else base
            // The update is sent before navigating back, and the captured values are the current
            // local state at the moment of the tap.
            vm.updateHabit(updated)
            onBack()
        }
    }
}

/** One verification option card. */
@Composable
private fun VerificationCard(
    method: VerificationMethod,
    placeName: String,
    isSelected: Boolean,
    color: Color,
    onClick: () -> Unit,
) {
    // One shape object is used for both the background and the border, so the fill and the outline
    // share the same corners.
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) color.copy(alpha = 0.12f) else Color.Transparent, shape)
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) color else Paper.faint, shape)
            .noRippleClickable(BHHaptics.Feel.Select, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            // The content description is null because the method name in the text beside it
            // already labels the card.
            Icon(methodIcon(method.type), null, Modifier.size(22.dp), tint = if (isSelected) color else Paper.ink)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(method.name, color = Paper.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Only the location card shows a second line. A habit with no location name shows the
            // fallback prompt instead of an empty line.
            if (method.type == VerificationType.LOCATION) {
                Text(
                    placeName.ifEmpty { "Pick the place on your iPhone" },
                    color = Paper.soft, fontSize = 15.sp,
                )
            }
        }
        // The checkbox only shows isSelected; toggling is handled by the card's click.
        EditorCheckbox(isSelected, color)
    }
}

/** Steps-within-30-minutes − / count / + row. */
@Composable
private fun StepGoalEditor(stepGoal: Int, color: Color, onMinus: () -> Unit, onPlus: () -> Unit) {
    // Holds no state of its own: the value comes in as a parameter, and clamping happens in the
    // caller's onMinus and onPlus lambdas.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Paper.raised, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Steps within 30 minutes", color = Paper.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterHorizontally),
        ) {
            RoundIconButton(Icons.Filled.Remove, "Fewer steps", color, onMinus)
            Text(stepGoal.toString(), color = color, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            RoundIconButton(Icons.Filled.Add, "More steps", color, onPlus)
        }
    }
}

@Composable
private fun RoundIconButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // A 36 dp circle filled with the habit color at 16% alpha; the label becomes the icon's
    // content description.
    Box(
        modifier = Modifier.size(36.dp).background(color.copy(alpha = 0.16f), CircleShape)
            .noRippleClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, Modifier.size(20.dp), tint = color) }
}

/**
 * Written as a when expression with no else branch, so every VerificationType must be mapped here
 * for the code to compile. VIDEO and PHOTO share the camera icon.
 */
private fun methodIcon(type: VerificationType): ImageVector = when (type) {
    VerificationType.VIDEO, VerificationType.PHOTO -> Icons.Filled.Videocam
    VerificationType.LOCATION -> Icons.Filled.Place
    VerificationType.STEP_COUNT -> Icons.AutoMirrored.Filled.DirectionsWalk
    VerificationType.HEALTH -> Icons.Filled.Favorite
    VerificationType.SCREEN_TIME -> Icons.Filled.PhoneIphone
    VerificationType.ACTIVITY -> Icons.Filled.MonitorHeart
    VerificationType.JOURNAL -> Icons.AutoMirrored.Filled.MenuBook
    VerificationType.MANUAL -> Icons.Filled.HourglassBottom
}
