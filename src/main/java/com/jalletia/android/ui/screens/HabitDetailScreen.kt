/*
 * Shows one habit's detail page: a top bar, a large icon header, a goal row, a verification row
 * and a card listing the habit's recordings. The screen reads the habit list from HabitsViewModel
 * and the job list from RecordingsViewModel's queue, then recomposes whenever either flow emits.
 * It finds the habit by id and works out which rows may be edited. It filters and sorts the jobs,
 * then hands plain values down to private composables that hold no state of their own. The edit,
 * verification and recordings actions are passed up to the caller, and taps only invoke those
 * callbacks.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import com.jalletia.android.data.HabitTemplates
import com.jalletia.android.data.UserHabit
import com.jalletia.android.data.VerificationType
import com.jalletia.android.data.verification.VerificationJob
import com.jalletia.android.ui.noRippleClickable
import com.jalletia.android.ui.components.ClayHabitIcon
import com.jalletia.android.ui.components.HabitObjectKind
import com.jalletia.android.ui.theme.Paper

// HabitDetailScreen — details of one habit: goal, verification and recordings.
@Composable
fun HabitDetailScreen(
    habitId: String,
    onBack: () -> Unit,
    onEditGoal: () -> Unit = {},
    onChangeVerification: () -> Unit = {},
    onRecordings: () -> Unit = {},
    vm: HabitsViewModel = hiltViewModel(),
    recordings: RecordingsViewModel = hiltViewModel(),
) {
    // Collected with lifecycle awareness, so the list stops updating while the screen is below
    // STARTED and resumes with the latest value afterwards.
    val habits by vm.habits.collectAsStateWithLifecycle()
    // The whole job queue is observed, not only this habit's jobs, so any new or updated recording
    // recomposes the screen and the filter below runs again.
    val jobs by recordings.queue.jobs.collectAsStateWithLifecycle()
    // When no habit has this id, the screen calls onBack once (from an effect, not during
    // composition) and returns before drawing anything.
    val habit = habits.firstOrNull { it.id == habitId } ?: run { LaunchedEffect(Unit) { onBack() }; return }

    // Computed once and passed to both editable rows and the recordings card, so the icons and the
    // Edit labels share one accent tint.
    val color = habitColor(habit)
    // A non-null result means the template fixes the duration. For example, a template that
    // returns 20 makes this false, and the goal row becomes a plain, non-tappable display.
    val canEditGoal = HabitTemplates.fixedDurationMinutes(habit) == null
    // With zero or one option there is nothing to switch to, so the row stays static. Two or more
    // options make it tappable.
    val canEditVerification = HabitTemplates.verificationOptions(habit).size > 1
    // Recordings logged against this habit (verdict.matchedHabitId points at us, in any case as
    // the repository matches it), newest first.
    val habitRecordings = jobs
        .filter { it.verdict?.matchedHabitId.equals(habit.id, ignoreCase = true) }
        .sortedByDescending { it.recordedAt }

    // verticalScroll sits on the outermost column, so the top bar scrolls away with the content.
    // It comes after background, so the paper colour fills the visible area rather than the
    // scrolled content.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxSize().background(Paper.paper).verticalScroll(rememberScrollState()),
    ) {
        // Top bar.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back goes through noRippleClickable, so taps give no ripple feedback. The 30dp size
            // is both the drawn icon and the touch area.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Back",
                modifier = Modifier.size(30.dp).noRippleClickable { onBack() }, tint = Paper.ink)
            Spacer(Modifier.width(4.dp))
            // The same templateName also appears, larger, in Header below.
            Text(habit.templateName, color = Paper.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }

        // spacedBy adds gaps only between children that emit layout. When RecordingsCard returns
        // early it leaves no trailing 20dp gap.
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header.
            Header(habit = habit)

            // Goal row — tappable only when the goal duration isn't fixed.
            EditableRow(
                icon = Icons.Filled.GpsFixed, label = "Goal", value = habit.configValue,
                color = color, editable = canEditGoal, onClick = onEditGoal,
            )

            // Verification row — tappable only when there is more than one verification option.
            EditableRow(
                icon = Icons.Filled.Movie, label = "Verification", value = verificationValue(habit),
                color = color, editable = canEditVerification, onClick = onChangeVerification,
            )

            // Recordings — the clips logged against this habit.
            RecordingsCard(jobs = habitRecordings, color = color, onOpen = onRecordings)
        }
    }
}

// Recordings card — the habit's logged clips; hidden when there are none.
@Composable
private fun RecordingsCard(jobs: List<VerificationJob>, color: Color, onOpen: () -> Unit) {
    // An early return emits nothing, so a habit with no matched jobs shows no empty card or
    // placeholder.
    if (jobs.isEmpty()) return
    // The clickable sits between background and padding, so the whole rounded card, padding
    // included, is one tap target. Individual rows carry no click handler and do not pass a job to
    // onOpen.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().background(Paper.raised, RoundedCornerShape(16.dp))
            .noRippleClickable { onOpen() }.padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Filled.Movie, null, Modifier.size(22.dp), tint = color)
            Text("Recordings", color = Paper.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // This counts only the filtered list for this habit, not the whole queue.
            Text("${jobs.size}", color = Paper.soft, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // Rows appear in the caller's order, newest recordedAt first, and every matched job is
        // drawn with no cap.
        jobs.forEach { job ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            ) {
                Icon(Icons.Filled.PlayCircleFilled, null, Modifier.size(22.dp), tint = Paper.soft)
                // weight(1f) lets the text take the leftover width and pushes the chevron to the
                // row's end.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                    Text(job.statusSummary, color = Paper.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    // The value is shown as-is with an "s" suffix. For example, 45 reads "45s
                    // recording".
                    Text("${job.recordingSeconds}s recording", color = Paper.soft, fontSize = 12.sp)
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = Paper.faint)
            }
        }
    }
}

@Composable
private fun Header(habit: UserHabit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) {
        // The Box fixes layout at 96dp. scale(1.16f) on the icon enlarges only its drawing, so the
        // icon paints past the box by about 7.7dp on each side without moving neighbours.
        Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
            ClayHabitIcon(HabitObjectKind.of(habit), habit.isCompletedToday,
                modifier = Modifier.fillMaxSize().scale(1.16f))
        }
        Text(habit.templateName, color = Paper.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
    }
}

/**
 * Used for both the goal and verification rows. One editable flag controls both the click handler
 * and the Edit affordance, so a row never looks tappable without being tappable, or the reverse.
 */
@Composable
private fun EditableRow(
    icon: ImageVector, label: String, value: String, color: Color,
    editable: Boolean, onClick: () -> Unit,
) {
    // When editable is false, the empty Modifier adds no click handling. The background and
    // padding are the same either way, so both row states have identical layout.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier.fillMaxWidth().background(Paper.raised, RoundedCornerShape(16.dp))
            .then(if (editable) Modifier.noRippleClickable { onClick() } else Modifier)
            .padding(16.dp),
    ) {
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(24.dp), tint = color)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(label, color = Paper.soft, fontSize = 15.sp)
            Text(value, color = Paper.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // The same flag hides the Edit label and chevron, so a locked row shows only its label and
        // value.
        if (editable) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Edit", color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = color)
            }
        }
    }
}

// HELPERS
private fun verificationValue(habit: UserHabit): String {
    // No location, or a location without a name, becomes an empty string, and the isNotEmpty check
    // below then skips the suffix.
    val location = habit.location?.locationName ?: ""
    // Only LOCATION methods get the place name appended, using the same " · " separator. For
    // example, methods named Video and Location with location Park give "Video · Location · Park".
    // An empty method list gives an empty string.
    return habit.effectiveVerificationMethods.joinToString(" · ") { method ->
        if (method.type == VerificationType.LOCATION && location.isNotEmpty()) "${method.name} · $location" else method.name
    }
}
