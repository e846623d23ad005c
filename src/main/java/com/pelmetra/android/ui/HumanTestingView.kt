/*
 * Shows a full-screen panel for reviewing test items in four tabs: human, agent, queue and done.
 * Each tab lists items from its own view model flow. Rows share one swipe-and-menu wrapper:
 * swiping runs an action, tapping opens a detail view, and long-pressing opens a menu to move or
 * delete the item. Opening a row sets both the detail item and its source folder, so a verdict
 * from the detail view goes back to the folder the row came from. Selecting a tab or pulling down
 * refreshes that tab's folder through the view model. A footer shows the item count, refresh
 * progress and offline state.
 */
package com.pelmetra.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.ArrowCircleLeft
import androidx.compose.material.icons.filled.ArrowCircleRight
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import com.pelmetra.android.vm.TestableItem
import com.pelmetra.android.vm.TestableVerdict
import com.pelmetra.android.vm.TestingViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HumanTestingPanel(viewModel: TestingViewModel, onClose: () -> Unit, onRecord: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The selected tab picks which list, empty hint and row type are shown; changing it also
    // restarts the refresh effect below.
    var tab by remember { mutableStateOf(Tab.HUMAN) }
    // A non-null value means the detail view is open; setting it back to null from onDismiss
    // closes it.
    var detailItem by remember { mutableStateOf<TestableItem?>(null) }
    // Always set together with detailItem when a row is opened, so the verdict callback knows
    // which folder the item was shown from.
    var detailSourceFolder by remember { mutableStateOf(TestableFolder.HUMAN) }
    var showSettings by remember { mutableStateOf(false) }

    // Each list is collected with the lifecycle, so the panel recomposes whenever the view model
    // publishes a new listing. All four lists are read every time because the tab badges need
    // their sizes even when the tab is not selected.
    val humanItems by viewModel.pelmetra.collectAsStateWithLifecycle()
    val agentItems by viewModel.agentPelmetra.collectAsStateWithLifecycle()
    val queueItems by viewModel.queuePelmetra.collectAsStateWithLifecycle()
    val doneItems by viewModel.donePelmetra.collectAsStateWithLifecycle()
    val loadError by viewModel.loadError.collectAsStateWithLifecycle()
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    val committingIds by viewModel.committingIds.collectAsStateWithLifecycle()
    val isOnline by viewModel.networkMonitor.isOnline.collectAsStateWithLifecycle()

    // The effect is keyed on the tab, so it runs on first composition and again on every tab
    // switch. Each switch therefore reloads the newly selected folder.
    LaunchedEffect(tab) { viewModel.refreshTab(tab.folder) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text("Human Testing")
                    },
                    actions = {
                        IconButton(onClick = { showSettings = true }) {
                            Icon(Icons.Filled.Settings, contentDescription = "Settings")
                        }
                        IconButton(onClick = { viewModel.refreshCurrentTab() }) {
                            Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                        }
                        IconButton(onClick = onRecord) {
                            Icon(Icons.Filled.FiberManualRecord, contentDescription = "Screen recorder")
                        }
                        IconButton(onClick = onClose) {
                            Icon(Icons.Filled.Close, contentDescription = "Close")
                        }
                    },
                )
            },
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxSize(),
            ) {
                // selectedTabIndex uses the ordinal, and the tabs are emitted in Tab.entries
                // order. The indicator therefore sits under the matching tab only while both
                // follow the same enum order.
                TabRow(selectedTabIndex = tab.ordinal) {
                    Tab.entries.forEach { t ->
                        val badge = when (t) {
                            // Badges come from list sizes, for example "Queue (3)" when the queue
                            // list has three items. A count of zero shows the bare label.
                            Tab.HUMAN -> humanItems.size
                            Tab.AGENT -> agentItems.size
                            Tab.QUEUE -> queueItems.size
                            Tab.DONE -> doneItems.size
                        }
                        // Fully qualified because the bare name Tab here refers to the enum used
                        // for the tab state.
                        androidx.compose.material3.Tab(
                            selected = tab == t,
                            onClick = { tab = t },
                            text = { Text(if (badge > 0) "${t.label} ($badge)" else t.label) },
                        )
                    }
                }

                val emptyHint = when (tab) {
                    Tab.HUMAN -> "No tests in the human folder."
                    Tab.AGENT -> "Nothing waiting from the agent."
                    Tab.QUEUE -> "Nothing in the queue."
                    Tab.DONE -> "No completed tests."
                }
                // The HUMAN tab renders humanItems (TestableItem rows), so its Testable list is
                // left empty. Only the other three tabs read `pelmetra`.
                val (folder, pelmetra) = when (tab) {
                    Tab.HUMAN -> TestableFolder.HUMAN to emptyList<Testable>()
                    Tab.AGENT -> TestableFolder.AGENT to agentItems
                    Tab.QUEUE -> TestableFolder.QUEUE to queueItems
                    Tab.DONE -> TestableFolder.DONE to doneItems
                }
                // This count drives both the empty hint and the footer, so it must come from
                // humanItems on the HUMAN tab rather than the empty `pelmetra` list.
                val shown = if (tab == Tab.HUMAN) humanItems.size else pelmetra.size
                // Copied from the delegated state into a plain val so it can be smart-cast to a
                // non-null String when it is passed to Text below.
                val error = loadError

                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = { viewModel.refreshTab(tab.folder) },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The empty hint appears only when nothing is listed and there is no load
                    // error. With an error the list branch runs, so the error and the footer still
                    // show even at zero items.
                    if (shown == 0 && error == null) {
                        // The hint sits inside a LazyColumn rather than a plain Text so the
                        // pull-to-refresh box still has scrollable content to drag.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(24.dp),
                        ) {
                            item {
                                Text(
                                    text = emptyHint,
                                    color = Color.Gray,
                                    modifier = Modifier.fillMaxSize().padding(vertical = 40.dp),
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // The error block comes first, above the footer and the rows, and is
                            // shown alongside whatever items did load.
                            if (error != null) {
                                item {
                                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text(
                                            "Failed to load pelmetra",
                                            color = Color.Red,
                                            fontWeight = FontWeight.Bold,
                                        )
                                        Text(
                                            error,
                                            color = Color.Gray,
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                }
                            }
                            item {
                                // raw is passed as null, so the footer always uses its plain "N
                                // file(s) in folder" wording here and never the partial-load
                                // message.
                                StatusFooters(
                                    shown = shown,
                                    raw = null,
                                    isRefreshing = isRefreshing,
                                    offlineMessage = if (isOnline) null
                                    else "Offline mode - changes will be commited when you go online",
                                )
                            }
                            // Human rows pass and fail with an empty note and no media. A row
                            // shows a spinner while its stableId is in committingIds, and moves
                            // and deletes go through the human-specific view model calls.
                            if (tab == Tab.HUMAN) {
                                // Lazy list keys must be unique, so ids must not repeat within one
                                // list. stableId is the item's identity across listings.
                                items(humanItems, key = { it.stableId }) { item ->
                                    HumanRow(
                                        item = item,
                                        isCommitting = item.stableId in committingIds,
                                        onOpen = {
                                            detailSourceFolder = TestableFolder.HUMAN
                                            detailItem = item
                                        },
                                        onPass = {
                                            viewModel.submitVerdictDetached(item, TestableFolder.HUMAN, true, "", emptyList())
                                        },
                                        onFail = {
                                            viewModel.submitVerdictDetached(item, TestableFolder.HUMAN, false, "", emptyList())
                                        },
                                        onMove = { to -> viewModel.moveHumanItem(item, to) },
                                        onDelete = { viewModel.deleteHumanItem(item) },
                                    )
                                }
                            } else {
                                // Rows here open as the view model's TestableItem, with the current
                                // folder kept as the source. The detail view and its verdict then
                                // target the folder the row was opened from.
                                items(pelmetra, key = { it.id }) { testable ->
                                    TestableRow(
                                        testable = testable,
                                        folder = folder,
                                        onOpen = {
                                            detailSourceFolder = folder
                                            detailItem = viewModel.displayItem(testable)
                                        },
                                        onMove = { to -> viewModel.moveTestable(testable, folder, to) },
                                        onDelete = { viewModel.deleteTestable(testable, folder) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The item is captured for this composition, and the source folder is read once so that
    // onComplete submits to the folder recorded when the row was opened.
    detailItem?.let { item ->
        val source = detailSourceFolder
        TestableDetailView(
            viewModel = viewModel,
            item = item,
            readOnly = true,
            onComplete = { passed, notes, media ->
                viewModel.submitVerdictDetached(item, source, passed, notes, media)
            },
            onDismiss = { detailItem = null },
        )
    }

    // Settings is composed alongside the panel and closes itself through onClose, which resets the
    // flag.
    if (showSettings) {
        SettingsView(viewModel = viewModel, onClose = { showSettings = false })
    }
}

/**
 * Wraps a row in a swipe box where each direction runs a SwipeAction instead of dismissing the
 * row, with tap and long-press wired to open and to a menu. A null leading or trailing action
 * disables swiping in that direction.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
private fun SwipeRow(
    onOpen: () -> Unit,
    leading: SwipeAction?,
    trailing: SwipeAction?,
    menu: @Composable (dismiss: () -> Unit) -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // Local to each row, so long-pressing one row opens only that row's menu.
    var menuOpen by remember { mutableStateOf(false) }
    // confirmValueChange is called when a swipe passes the dismiss threshold. The matching action
    // runs at that moment, and returning false keeps the box from settling in the dismissed state.
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = { v ->
            when (v) {
                // StartToEnd is a swipe toward the end edge, which maps to the leading action;
                // EndToStart maps to the trailing one.
                SwipeToDismissBoxValue.StartToEnd -> leading?.onAction?.invoke()
                SwipeToDismissBoxValue.EndToStart -> trailing?.onAction?.invoke()
                SwipeToDismissBoxValue.Settled -> Unit
            }
            // Run the action but never stay dismissed; the row snaps back.
            false
        },
    )
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            val action = when (state.dismissDirection) {
                // While no swipe is in progress the direction is Settled, the action is null and
                // the background stays transparent.
                SwipeToDismissBoxValue.StartToEnd -> leading
                SwipeToDismissBoxValue.EndToStart -> trailing
                else -> null
            }
            val alignment = if (state.dismissDirection == SwipeToDismissBoxValue.StartToEnd) {
                Alignment.CenterStart
            } else {
                Alignment.CenterEnd
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(if (action != null) action.color.copy(alpha = 0.9f) else Color.Transparent)
                    .padding(horizontal = 20.dp),
                contentAlignment = alignment,
            ) {
                if (action != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(action.icon, null, Modifier.size(20.dp), tint = Color.White)
                        Text(action.label, color = Color.White, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        },
        enableDismissFromStartToEnd = leading != null,
        enableDismissFromEndToStart = trailing != null,
    ) {
        // The opaque theme background hides the colored swipe background except where the row has
        // slid aside.
        Box(Modifier.background(MaterialTheme.colorScheme.background)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(onLongClick = { menuOpen = true }, onClick = onOpen)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                content()
            }
            // The menu receives a dismiss lambda, so each menu item can close the menu itself
            // before running its action.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                menu { menuOpen = false }
            }
        }
    }
}

/**
 * Lists a move entry for every folder except the current one, followed by a delete entry. Each
 * entry closes the menu before calling back.
 */
@Composable
private fun MoveMenu(
    from: TestableFolder,
    onMove: (TestableFolder) -> Unit,
    onDelete: () -> Unit,
    dismiss: () -> Unit,
) {
    TestableFolder.entries.filter { it != from }.forEach { dest ->
        DropdownMenuItem(
            text = { Text("Move to " + dest.wire.replaceFirstChar { it.uppercase() }) },
            onClick = { dismiss(); onMove(dest) },
            leadingIcon = { Icon(TestableIcons.forFolder(dest), null) },
        )
    }
    DropdownMenuItem(
        text = { Text("Delete") },
        onClick = { dismiss(); onDelete() },
        leadingIcon = { Icon(Icons.Filled.Delete, null) },
    )
}

@Composable
internal fun HumanRow(
    item: TestableItem,
    isCommitting: Boolean,
    onOpen: () -> Unit,
    onPass: () -> Unit,
    onFail: () -> Unit,
    onMove: (TestableFolder) -> Unit,
    onDelete: () -> Unit,
) {
    // Swiping toward the end submits a pass, and swiping toward the start calls onFail, which the
    // panel wires to a failing verdict. The long-press menu treats the item as being in the human
    // folder.
    SwipeRow(
        onOpen = onOpen,
        leading = SwipeAction("Pass", TkColors.verdictPassed, Icons.Filled.CheckCircle, onPass),
        trailing = SwipeAction("To Agent", TkColors.verdictPending, Icons.AutoMirrored.Filled.Undo, onFail),
        menu = { dismiss -> MoveMenu(TestableFolder.HUMAN, onMove, onDelete, dismiss) },
    ) {
        // Agent activity takes priority over the verdict for the icon tint, so a working item
        // shows the agent color whatever its verdict is.
        Icon(
            imageVector = TestableIcons.forName(item.icon),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = if (item.isAgentWorking) TkColors.agent else verdictColor(item.verdict),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The commit line appears only when a count is present. A count of 0 still prints
            // "Commit #0".
            item.latestCommitCount?.let {
                Text(
                    text = "Commit #$it",
                    color = Color.Gray,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        when {
            // Only the first matching state is shown, in this order: committing, pending upload,
            // needs update, then the verdict. For example, a pending upload that also needs an
            // update shows only the pending badge.
            isCommitting -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            item.isPendingUpload -> PendingBadge(stuck = item.isUploadStuck)
            item.needsUpdate -> NeedsUpdateBadge(commitsAhead = item.commitsAhead)
            else -> VerdictBadge(item.verdict)
        }
    }
}

/**
 * Builds a row for a non-human folder whose swipe directions move the item one folder forward or
 * back, in the declaration order of TestableFolder.
 */
@Composable
internal fun TestableRow(
    testable: Testable,
    folder: TestableFolder,
    onOpen: () -> Unit,
    onMove: (TestableFolder) -> Unit,
    onDelete: () -> Unit,
) {
    // Neighbours are found by ordinal plus or minus one. getOrNull returns null past either end,
    // so the first folder has no backward neighbour and the last has no forward one.
    val forward = TestableFolder.entries.getOrNull(folder.ordinal + 1)
    val backward = TestableFolder.entries.getOrNull(folder.ordinal - 1)
    // When there is no next folder, the leading swipe deletes instead of moving. Each direction
    // therefore always has an action, and SwipeRow never disables swiping here.
    val leading = if (forward != null) {
        SwipeAction(forward.wire.replaceFirstChar { it.uppercase() }, TkColors.agent,
            Icons.Filled.ArrowCircleRight) { onMove(forward) }
    } else SwipeAction("Delete", TkColors.verdictFailed, Icons.Filled.Delete, onDelete)
    // The same fallback applies backward: on the first folder, a swipe toward the start deletes
    // the item.
    val trailing = if (backward != null) {
        SwipeAction(backward.wire.replaceFirstChar { it.uppercase() }, TkColors.verdictPending,
            Icons.Filled.ArrowCircleLeft) { onMove(backward) }
    } else SwipeAction("Delete", TkColors.verdictFailed, Icons.Filled.Delete, onDelete)

    SwipeRow(
        onOpen = onOpen,
        leading = leading,
        trailing = trailing,
        menu = { dismiss -> MoveMenu(folder, onMove, onDelete, dismiss) },
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to the item id when the description is empty, so the row never shows a
            // blank title.
            Text(
                testable.description.ifEmpty { testable.id },
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            val working = testable.workingOn
            // The working line appears only when workingOn is neither null nor empty.
            if (!working.isNullOrEmpty()) {
                Text(
                    "Working… ($working)",
                    color = TkColors.agent,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The icon reflects the folder the row is listed in, not anything stored on the item.
        Icon(
            imageVector = TestableIcons.forFolder(folder),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Gray,
        )
    }
}

/**
 * Maps a verdict to an icon and tint. The when has no else branch, so adding a verdict kind
 * requires a new branch here and in verdictColor.
 */
@Composable
private fun VerdictBadge(verdict: TestableVerdict) {
    val (icon, tint) = when (verdict) {
        is TestableVerdict.Passed -> Icons.Filled.CheckCircle to TkColors.verdictPassed
        is TestableVerdict.Failed -> Icons.Filled.Cancel to TkColors.verdictFailed
        TestableVerdict.Pending -> Icons.Filled.Sync to TkColors.verdictPending
    }
    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = tint)
}

@Composable
private fun NeedsUpdateBadge(commitsAhead: Int?) {
    // A null or non-positive count shows "Update". For example, 3 shows "3 ahead" and 0 shows
    // "Update".
    val label = if ((commitsAhead ?: 0) > 0) "$commitsAhead ahead" else "Update"
    Badge(label, TkColors.verdictPending, Icons.Filled.Sync)
}

/**
 * A stuck upload is shown as failed in the failure color, and any other pending upload as a gray
 * "Pending".
 */
@Composable
private fun PendingBadge(stuck: Boolean) {
    if (stuck) {
        Badge("Upload failed", TkColors.verdictFailed, Icons.Filled.CloudOff)
    } else {
        Badge("Pending", Color.Gray, Icons.Filled.CloudUpload)
    }
}

/**
 * Draws a pill-shaped label whose fill is the text color at 14 percent alpha, with the icon and
 * text in the full color.
 */
@Composable
private fun Badge(text: String, color: Color, icon: ImageVector) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
        Text(text, color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Shows the count line and, at most, one status row below it.
 */
@Composable
internal fun StatusFooters(
    shown: Int,
    raw: Int?,
    isRefreshing: Boolean,
    offlineMessage: String?,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The partial-load wording appears only when a raw total is given and differs from the
        // shown count. For example, shown 8 with raw 10 prints "8 of 10 files (2 failed to load)".
        if (raw != null && raw != shown) {
            Text(
                "$shown of $raw files (${raw - shown} failed to load)",
                color = TkColors.verdictPending,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            Text(
                "$shown file(s) in folder",
                color = Color.Gray,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        when {
            // Refresh progress takes priority. While a refresh runs, the offline message is hidden
            // even if it is set.
            isRefreshing -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp)
                Text("Refreshing…", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
            }
            offlineMessage != null -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Filled.WifiOff, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
                Text(
                    offlineMessage,
                    color = Color.Gray,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Uses the same colors as VerdictBadge so that a row's icon tint and its badge match for a given
 * verdict.
 */
private fun verdictColor(verdict: TestableVerdict): Color = when (verdict) {
    is TestableVerdict.Passed -> TkColors.verdictPassed
    is TestableVerdict.Failed -> TkColors.verdictFailed
    TestableVerdict.Pending -> TkColors.verdictPending
}
