/*
 * Shows the user's habits as a grid or a list of rows, or a template picker when there are none
 * yet. HomeScreen collects habits from HabitsViewModel and passes them, in the order from
 * HabitTemplates.sortedForDisplay, to HomeGridContent. HomeGridContent splits them into rows of
 * cells sized by HomeGridMetrics. A long press on a HabitCell opens HabitCellMenu: toggling writes
 * a changed copy back through vm.updateHabit. Deleting only records the habit in HomeScreen's
 * confirmDelete state, and the view model deletes it once the phrase dialog is confirmed.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalletia.android.data.HabitTemplate
import com.jalletia.android.data.HabitTemplates
import com.jalletia.android.data.UserHabit
import com.jalletia.android.ui.BHHaptics
import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.bhClickable
import com.jalletia.android.ui.noRippleClickable
import com.jalletia.android.ui.AppSettings
import com.jalletia.android.ui.rememberSetting
import com.jalletia.android.ui.components.ClayHabitIcon
import com.jalletia.android.ui.components.HabitObjectKind
import com.jalletia.android.ui.theme.Paper
import kotlinx.datetime.Clock

/**
 * When the habit list is empty, the template picker replaces the grid, and a pick goes straight to
 * vm.addHabit. No habits exist in that case, so addedNames is empty and every template row stays
 * enabled.
 */
@Composable
fun HomeScreen(
    onOpenHabit: (UserHabit) -> Unit,
    onAddHabit: () -> Unit,
    onCustomHabit: () -> Unit = {},
    vm: HabitsViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED and
    // resumes it afterwards, so the grid always reflects the latest emitted list.
    val habits by vm.habits.collectAsStateWithLifecycle()
    // A non-null value is the habit awaiting delete confirmation, and while it is set the phrase
    // dialog stays on screen.
    var confirmDelete by remember { mutableStateOf<UserHabit?>(null) }

    Box(Modifier.fillMaxSize().background(Paper.paper)) {
        // After the first vm.addHabit, the flow emits a non-empty list and the grid takes the
        // picker's place on the next recomposition.
        if (habits.isEmpty()) {
            TemplatePickerContent(
                addedNames = emptySet(),
                onPick = { vm.addHabit(it) },
                onCustom = onCustomHabit,
            )
        } else {
            HomeGridContent(
                habits = HabitTemplates.sortedForDisplay(habits),
                onOpenHabit = onOpenHabit,
                onAddHabit = onAddHabit,
                onDeleteHabit = { confirmDelete = it },
                onToggleHabit = { vm.updateHabit(it) },
            )
        }
    }

    // Dismissing only clears confirmDelete and leaves the habit alone. Confirming clears it before
    // calling deleteHabit, so the dialog closes whatever the delete does.
    confirmDelete?.let { habit ->
        PhraseConfirmDialog(
            title = "Delete ${habit.templateName}?",
            message = "This removes the habit and its history. You can't undo it.",
            phrase = "I want to give up",
            confirmLabel = "Delete",
            keepLabel = "Keep",
            onDismiss = { confirmDelete = null },
            onConfirm = {
                confirmDelete = null
                vm.deleteHabit(habit)
            },
        )
    }
}

/**
 * Lays the habits out as rows of metrics.columns cells, with an optional trailing add tile.
 */
@Composable
private fun HomeGridContent(
    habits: List<UserHabit>,
    onOpenHabit: (UserHabit) -> Unit,
    onAddHabit: () -> Unit,
    onDeleteHabit: (UserHabit) -> Unit = {},
    onToggleHabit: (UserHabit) -> Unit = {},
) {
    val columns by rememberSetting(AppSettings.GRID_COLUMNS, AppSettings.DEFAULT_GRID_COLUMNS)
    val hideLabels by rememberSetting(AppSettings.HIDE_LABELS, AppSettings.DEFAULT_HIDE_LABELS)
    // Keyed on both settings, so the metrics are rebuilt only when the column count or the label
    // setting changes.
    val metrics = remember(columns, hideLabels) { HomeGridMetrics(columns, showLabels = !hideLabels) }
    // True while at least one displayed template has no habit of the same name. For example, with
    // three templates that are all added, it is false and the add tile disappears.
    val stillHasTemplatesLeft = HabitTemplates.templatesForDisplay().any { template ->
        habits.none { it.templateName == template.name }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 16.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(metrics.rowSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // A trailing null cell stands for the "add habit" tile.
        val cells: List<UserHabit?> = habits + if (stillHasTemplatesLeft) listOf(null) else emptyList()

        // With 5 cells and 3 columns, chunked yields a row of 3 and a row of 2.
        cells.chunked(metrics.columns).forEach { rowCells ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // In grid mode, weighted spacers before and after every cell share the leftover
                // width equally. In row mode, each cell fills the width by itself.
                if (!metrics.isRow) Spacer(Modifier.weight(1f))
                rowCells.forEach { cell ->
                    if (cell != null) {
                        HabitCell(metrics, cell, onOpen = { onOpenHabit(cell) }, onDelete = { onDeleteHabit(cell) }, onToggle = onToggleHabit)
                    } else {
                        AddCell(metrics, onAdd = onAddHabit)
                    }
                    if (!metrics.isRow) Spacer(Modifier.weight(1f))
                }
                // With 3 columns and 2 cells in the last row, this runs once. It adds a spacer of
                // cellWidth plus a weighted spacer, which is the same footprint as one missing
                // cell and its gap.
                if (!metrics.isRow) {
                    // Pad a short last row so its cells line up with the rows above.
                    repeat(metrics.columns - rowCells.size) {
                        Spacer(Modifier.width(metrics.cellWidth))
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * A tap opens the habit. A long press plays a haptic, previews the opposite done state and opens
 * the menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HabitCell(metrics: HomeGridMetrics, habit: UserHabit, onOpen: () -> Unit, onDelete: () -> Unit = {}, onToggle: (UserHabit) -> Unit = {}) {
    val view = LocalView.current
    // Temporary done/undone preview shown while the menu is open; null means use the real state.
    var flippedOver by remember(habit.id, habit.isCompletedToday) { mutableStateOf<Boolean?>(null) }

    // flippedOver is remembered under habit.id and isCompletedToday. When a new saved state
    // arrives, the preview resets to null and showingDone falls back to doneToday.
    val doneToday = habit.isCompletedToday
    val showingDone = flippedOver ?: doneToday

    // Keyed on habit.id, so a slot that now shows a different habit starts with its menu closed.
    var menuOpen by remember(habit.id) { mutableStateOf(false) }

    val source = remember { MutableInteractionSource() }
    val tap = bhClick(BHHaptics.Feel.Object, onOpen)
    // indication = null means no ripple. A long press on a habit not done today sets flippedOver
    // to true, so the icon already looks done while the menu is open.
    val press = Modifier.combinedClickable(
        interactionSource = source,
        indication = null,
        onLongClick = {
            BHHaptics.play(view, BHHaptics.Feel.Object)
            flippedOver = !showingDone
            menuOpen = true
        },
        onClick = tap,
    )

    val icon: @Composable () -> Unit = {
        Box(
            Modifier.width(metrics.cellWidth).height(metrics.iconHeight),
            contentAlignment = Alignment.Center,
        ) {
            ClayHabitIcon(
                kind = HabitObjectKind.of(habit),
                done = showingDone,
                modifier = Modifier.fillMaxSize().scale(1.22f),
            )
            // The menu gets doneToday, not the preview. With doneToday false and the preview
            // showing done, it still offers "Mark as done".
            HabitCellMenu(
                open = menuOpen,
                showingDone = doneToday,
                onDismiss = { menuOpen = false; flippedOver = null },
                onToggle = {
                    BHHaptics.play(view, BHHaptics.Feel.Object)
                    // The preview already shows the chosen state; it holds until the saved one arrives.
                    menuOpen = false
                    onToggle(habit.copy(isCompletedToday = !doneToday, lastCompletedDate = if (doneToday) habit.lastCompletedDate else Clock.System.now()))
                },
                onDelete = {
                    menuOpen = false
                    flippedOver = null
                    onDelete()
                },
            )
        }
    }
    // The label's opacity follows showingDone, so it changes together with the icon preview.
    val label: @Composable (TextAlign, Modifier) -> Unit = { align, textModifier ->
        Text(
            habit.templateName,
            modifier = textModifier,
            color = Paper.ink.copy(alpha = if (showingDone) 0.92f else 0.62f),
            fontSize = metrics.labelFontSize,
            fontWeight = FontWeight.SemiBold,
            textAlign = align,
            lineHeight = 20.sp,
            maxLines = 2,
        )
    }

    // In row mode, `press` comes before the padding, so the padded area responds to taps. With
    // labels hidden, a weighted spacer keeps the icon at the trailing edge.
    if (metrics.isRow) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(metrics.cellHeight)
                .then(press)
                .padding(
                    start = metrics.rowLeadingPadding,
                    top = metrics.cellTopPadding,
                    end = metrics.rowTrailingPadding,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (metrics.showLabels) {
                label(TextAlign.Start, Modifier.weight(1f))
            } else {
                Spacer(Modifier.weight(1f))
            }
            icon()
        }
    } else {
        // In grid mode, `press` comes after the top padding, so the padding strip above the cell
        // does not respond to taps.
        Column(
            Modifier
                .width(metrics.cellWidth)
                .padding(top = metrics.cellTopPadding)
                .then(press),
            verticalArrangement = Arrangement.spacedBy(if (metrics.showLabels) metrics.iconLabelGap else 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            icon()
            if (metrics.showLabels) {
                // A fixed labelHeight keeps cells with one-line and two-line names the same
                // height.
                label(TextAlign.Center, Modifier.width(metrics.cellWidth).height(metrics.labelHeight))
            }
        }
    }
}

/**
 * Stateless menu: the caller owns `open` and resets its own state in the callbacks. The first
 * item's wording and icon switch on showingDone.
 */
@Composable
private fun HabitCellMenu(
    open: Boolean,
    showingDone: Boolean,
    onDismiss: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    DropdownMenu(
        expanded = open,
        onDismissRequest = onDismiss,
        containerColor = Paper.cream,
        shadowElevation = MenuDefaults.ShadowElevation,
    ) {
        DropdownMenuItem(
            text = { Text(if (showingDone) "Mark as not done" else "Mark as done") },
            onClick = onToggle,
            leadingIcon = { Icon(if (showingDone) Icons.Filled.Close else Icons.Filled.Check, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text("Delete") },
            onClick = onDelete,
            leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
        )
    }
}

/**
 * Uses the same width, heights and padding as HabitCell in both modes, so the add tile lines up
 * with habit cells in the same row.
 */
@Composable
private fun AddCell(
    metrics: HomeGridMetrics,
    onAdd: () -> Unit,
) {
    val addGlyph: @Composable () -> Unit = {
        Box(
            Modifier.width(metrics.cellWidth).height(metrics.iconHeight),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is 44% of iconHeight, for example 44.dp for a 100.dp icon area.
            Icon(
                Icons.Filled.Add,
                contentDescription = "Add habit",
                modifier = Modifier.size(metrics.iconHeight * 0.44f),
                tint = Paper.ink.copy(alpha = 0.60f),
            )
        }
    }
    if (metrics.isRow) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(metrics.cellHeight)
                .noRippleClickable(onClick = onAdd)
                .padding(
                    start = metrics.rowLeadingPadding,
                    top = metrics.cellTopPadding,
                    end = metrics.rowTrailingPadding,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.weight(1f))
            addGlyph()
        }
    } else {
        Column(
            Modifier
                .width(metrics.cellWidth)
                .padding(top = metrics.cellTopPadding)
                .noRippleClickable(onClick = onAdd),
            verticalArrangement = Arrangement.spacedBy(if (metrics.showLabels) metrics.iconLabelGap else 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            addGlyph()
            // The empty label slot keeps the add tile as tall as a labelled habit cell.
            if (metrics.showLabels) Spacer(Modifier.height(metrics.labelHeight))
        }
    }
}

/**
 * Lists every displayed template, followed by a row that always leads to a custom habit. Names in
 * addedNames are drawn dimmed with a check mark and cannot be picked again.
 */
@Composable
fun TemplatePickerContent(
    addedNames: Set<String>,
    onPick: (HabitTemplate) -> Unit,
    onCustom: () -> Unit = {},
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 200.dp),
    ) {
        Text("What habit do you want to build?", modifier = Modifier.padding(top = 60.dp), color = Paper.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp)
        Text("Choose one to get started", modifier = Modifier.padding(top = 4.dp, bottom = 20.dp), color = Paper.soft, fontSize = 15.sp)

        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            HabitTemplates.templatesForDisplay().forEach { template ->
                val already = template.name in addedNames
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Paper.raised, RoundedCornerShape(16.dp))
                        .bhClickable(enabled = !already) { onPick(template) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Box(Modifier.size(54.dp), contentAlignment = Alignment.Center) {
                        // Icons here are classified from the template name, while grid cells use
                        // HabitObjectKind.of(habit). done = true draws every template icon in its
                        // completed look.
                        ClayHabitIcon(
                            kind = HabitObjectKind.classify(template.name),
                            done = true,
                            modifier = Modifier.fillMaxSize().scale(1.16f),
                        )
                    }
                    Text(template.name, modifier = Modifier.weight(1f), color = Paper.ink.copy(alpha = if (already) 0.5f else 1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(if (already) "✓" else "›", color = if (already) Paper.sproutGreen else Paper.soft, fontSize = 20.sp)
                }
            }
            // This row takes no enabled flag, so it stays clickable whatever addedNames holds.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Paper.raised, RoundedCornerShape(16.dp))
                    .bhClickable(onClick = onCustom)
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("+", color = Paper.sproutGreen, fontSize = 24.sp)
                Text("Create Custom Habit", modifier = Modifier.weight(1f), color = Paper.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text("›", color = Paper.soft, fontSize = 20.sp)
            }
        }
    }
}
