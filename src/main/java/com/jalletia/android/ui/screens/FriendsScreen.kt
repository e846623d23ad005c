/*
 * Renders the friends tab from FriendsViewModel's state. It shows a header with an add-friend
 * button, a period tab bar, the user's own habit grid, each friend's grid and a confirmation
 * dialog for removing a friend. Data flows one way: the screen collects vm.state, and taps call
 * vm.setPeriod, vm.removeFriend or vm.refresh, whose results come back through that same flow. The
 * only local state is removeTarget, which a long-press sets and any dialog outcome clears.
 * PersonRow lays scores out four to a row, and FriendsEmpty takes the list's place when there are
 * no friends.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalletia.android.data.FriendsService
import com.jalletia.android.domain.HabitPeriod
import com.jalletia.android.ui.BHHaptics
import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.bhClickable
import com.jalletia.android.ui.components.ClayHabitIcon
import com.jalletia.android.ui.theme.Paper

/** Friends tab: the period picker, the signed-in user's row, and the friends below
 *  it, drawn with [ClayHabitIcon]s. Rows show the picked period's roll-up.
 *  Long-pressing a friend confirms removing them. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FriendsScreen(onAddFriend: () -> Unit, vm: FriendsViewModel = hiltViewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes the
    // screen with the latest period, user row and friends list.
    val state by vm.state.collectAsStateWithLifecycle()
    // Reloads each time the tab shows again, e.g. back from adding a friend.
    LaunchedEffect(Unit) { vm.refresh() }
    // The friend whose removal dialog is open; null means no dialog is shown. It is held with
    // remember, not rememberSaveable, so an open dialog does not survive a configuration change.
    var removeTarget by remember { mutableStateOf<FriendsViewModel.PersonUi?>(null) }

    // The padding comes after verticalScroll, so the 20dp inset and the extra 180dp at the bottom
    // sit inside the scrolling content and scroll with it. The last rows can therefore scroll up
    // clear of anything drawn over the screen's bottom edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper.paper)
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .padding(bottom = 180.dp)
            .widthIn(max = 620.dp),
        verticalArrangement = Arrangement.spacedBy(26.dp),
    ) {
        // The title's weight(1f) takes all the width the icon button does not need, which pushes
        // the button to the far end of the row.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Friends",
                color = Paper.ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 24.dp),
            )
            // The empty-state card's button calls this same onAddFriend callback, so both entry
            // points lead to one place.
            IconButton(onClick = bhClick(onClick = onAddFriend)) {
                Icon(Icons.Filled.PersonAdd, "Add friend", tint = Paper.accent)
            }
        }

        // Period tab bar, one segment per HabitPeriod.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Paper.raised),
        ) {
            // Segments follow the declaration order of HabitPeriod, and weight(1f) gives each the
            // same width. A tap only calls vm.setPeriod; the green highlight moves once state
            // emits the new period.
            HabitPeriod.entries.forEach { p ->
                val selected = state.period == p
                Text(
                    p.label,
                    color = if (selected) Paper.cream else Paper.ink,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) Paper.sproutGreen else Color.Transparent)
                        .bhClickable(BHHaptics.Feel.Select, onClick = { vm.setPeriod(p) })
                        .padding(vertical = 8.dp),
                )
            }
        }

        // The "You" section is dropped entirely when the user has no scores. A friend with no
        // scores still gets a row that reads "No habits yet.".
        if (state.you.scores.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionHeader("You")
                // A null title skips the name line, since the section header already says whose
                // row this is.
                PersonRow(state.you, title = null, period = state.period)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionHeader("Friends")
            // An empty list shows the invitation card instead of rows, so the header is never left
            // with nothing under it.
            if (state.friends.isEmpty()) {
                FriendsEmpty(onAddFriend)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
                    // The onClick is a no-op, so a plain tap does nothing; only a long-press acts,
                    // by setting removeTarget and opening the dialog below.
                    state.friends.forEach { friend ->
                        Box(
                            Modifier.combinedClickable(
                                onClick = {},
                                onLongClick = { removeTarget = friend },
                            ),
                        ) {
                            // The heading is built from the friend's email by
                            // FriendsService.dearName, and the dialog title uses the same call, so
                            // both show the same name.
                            PersonRow(
                                friend,
                                title = FriendsService.dearName(friend.email),
                                period = state.period,
                            )
                        }
                    }
                }
            }
        }
    }

    // Confirm before removing the long-pressed friend.
    removeTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { removeTarget = null },
            title = { Text("Remove ${FriendsService.dearName(target.email)}?") },
            text = {
                Text("You'll both drop off each other's Friends list. You can always add them again later.")
            },
            confirmButton = {
                TextButton(onClick = bhClick {
                    // removeTarget is cleared right after the call, so the dialog closes whatever
                    // the removal's outcome. The row disappears only when state emits an updated
                    // friends list.
                    vm.removeFriend(target)
                    removeTarget = null
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = bhClick { removeTarget = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Uppercases the given text, so "Friends" is drawn as "FRIENDS", indented 4dp to line up with the
 * row titles.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text.uppercase(),
        color = Paper.soft,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp,
        modifier = Modifier.padding(start = 4.dp),
    )
}

/**
 * Draws one person as an optional serif title over a grid of habit icons, four per row, each
 * captioned with a label chosen by the period's length.
 */
@Composable
private fun PersonRow(person: FriendsViewModel.PersonUi, title: String?, period: HabitPeriod) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (title != null) {
            Text(title, color = Paper.ink, fontSize = 20.sp, fontFamily = FontFamily.Serif,
                modifier = Modifier.padding(start = 4.dp))
        }
        if (person.scores.isEmpty()) {
            Text("No habits yet.", color = Paper.soft, fontSize = 16.sp, fontFamily = FontFamily.Serif)
        } else {
            // chunked(4) splits the scores into rows of at most four. For example, six scores give
            // one row of four and one of two.
            person.scores.chunked(4).forEach { rowScores ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp, vertical = 4.dp),
                ) {
                    rowScores.forEach { s ->
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            modifier = Modifier.weight(1f),
                        ) {
                            // The fixed 64dp height keeps every icon cell the same size.
                            // scale(1.1f) draws the icon slightly past its box, and scores flagged
                            // isUnknown are faded to 40% opacity.
                            Box(Modifier.fillMaxWidth().height(64.dp), contentAlignment = Alignment.Center) {
                                ClayHabitIcon(
                                    kind = s.habit.kind,
                                    done = s.done,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .scale(1.1f)
                                        .alpha(if (s.isUnknown) 0.40f else 1f),
                                )
                            }
                            // The picked period's roll-up: multi-day periods show the
                            // day-count label, the single-day period today's detail.
                            // A missing label leaves blank space so rows stay aligned.
                            val label = if (period.days > 1) s.dayCountLabel else s.todayDetailLabel
                            // maxLines = 1 keeps a long label from growing its cell taller than
                            // its neighbours.
                            Text(
                                label ?: " ",
                                color = Paper.soft,
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Serif,
                                maxLines = 1,
                            )
                        }
                    }
                    // Pads a short row with empty weighted boxes so every cell stays a quarter of
                    // the width. A row of two scores gets two blank boxes instead of two cells
                    // stretched to half width.
                    repeat(4 - rowScores.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun FriendsEmpty(onAddFriend: () -> Unit) {
    // The card shown in place of the friends list when there are none. It repeats the add-friend
    // action as a full button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Paper.raised, RoundedCornerShape(18.dp))
            .padding(horizontal = 24.dp, vertical = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // contentDescription is null because the text below already states the card's meaning, so
        // screen readers skip the icon.
        Icon(Icons.Filled.PersonAdd, contentDescription = null, modifier = Modifier.size(28.dp), tint = Paper.soft)
        Text("No friends yet", color = Paper.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Add a friend by email to follow each other’s habits.",
            color = Paper.soft,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Button(onClick = bhClick(onClick = onAddFriend), modifier = Modifier.padding(top = 2.dp)) {
            Text("Add a friend")
        }
    }
}
