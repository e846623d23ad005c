package com.jalletia.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.theme.Paper

/**
 * Template picker for adding a habit; templates already in use are passed along as active.
 */
@Composable
fun AddHabitScreen(
    onDone: () -> Unit,
    onCustom: () -> Unit = {},
    vm: HabitsViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED.
    val habits by vm.habits.collectAsStateWithLifecycle()
    Box(
        modifier = Modifier.fillMaxSize().background(Paper.paper),
        contentAlignment = Alignment.TopStart,
    ) {
        // The habit is added before onDone runs, and duplicate template names collapse into one
        // set entry.
        TemplatePickerContent(
            addedNames = habits.map { it.templateName }.toSet(),
            onPick = { template ->
                vm.addHabit(template)
                onDone()
            },
            onCustom = onCustom,
        )
        // Declared after the picker, so this Back button sits above its top-start corner and
        // leaves through onDone.
        TextButton(
            onClick = bhClick(onClick = onDone),
            modifier = Modifier.align(Alignment.TopStart),
        ) { Text("Back", color = Paper.ink) }
    }
}
