/*
 * Builds the app's root screen: a full-size box that hosts the navigation graph, with a bottom tab
 * bar drawn on top of it. The current back-stack entry is observed, so each navigation recomposes
 * the scaffold and recomputes whether the bar shows and which tab is selected. A tap on a tab
 * either pushes the recorder screen or switches between top-level routes, saving and restoring
 * their back stacks.
 */
package com.jalletia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.jalletia.android.ui.components.BHTab
import com.jalletia.android.ui.components.BHTabBar
import com.jalletia.android.ui.theme.Paper

/**
 * Only the "record" tab is flagged as an action, so the tab-bar handler sends it to "recorder"
 * rather than to its own route.
 */
private val tabs = listOf(
    BHTab("habits",  "Habits",  Icons.Filled.Eco),
    BHTab("record",  "Record",  Icons.Filled.Videocam, isAction = true),
    BHTab("friends", "Friends", Icons.Filled.People),
    BHTab("account", "Account", Icons.Filled.AccountCircle),
)

// Routes on which the bottom tab bar is shown.
private val tabRoutes = setOf("habits", "friends", "account")

@Composable
fun MainScaffold() {
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    // This is the route pattern, such as "habits/detail/{id}", not the filled-in id. It is null
    // until the graph has a destination.
    val current = backStack?.destination?.route

    // Null and every sub-route, such as "habits/add" or "recorder", give false, so the bar hides
    // off the three listed tabs.
    val showTabBar = current in tabRoutes

    // Box children stack in order, so the tab bar declared after NavHost is drawn above the
    // screens.
    Box(Modifier.fillMaxSize().background(Paper.paper)) {
        NavHost(
            navController = nav,
            startDestination = "habits",
            modifier = Modifier.fillMaxSize(),
        ) {
            composable("habits") { HomeRoute(nav) }
            composable("habits/add") { with(AddHabitEntry(nav)) { Content(it) } }
            composable("habits/custom") { with(CustomHabitEntry(nav)) { Content(it) } }
            // The {id} placeholder is a path argument carried by the back-stack entry passed as
            // it.
            composable("habits/detail/{id}") { with(HabitDetailEntry(nav)) { Content(it) } }
            composable("habits/goal/{id}") { with(EditGoalEntry(nav)) { Content(it) } }
            composable("habits/sleep/{id}") { SleepGoalRoute(nav, it) }
            composable("habits/verification/{id}") { ChangeVerificationRoute(nav, it) }
            composable("filter") { FilterRoute(nav, it) }
            composable("filter/enforced") { FilterEnforcedRoute(nav, it) }
            composable("filter/history") { FilterHistoryRoute(nav) }
            composable("filter/record") { FilterRecordRoute(nav) }
            composable("filter/list/{side}") { FilterListRoute(nav, it) }
            composable("recordings") { RecordingsRoute(nav) }
            composable("account/settings") { SettingsRoute(nav) }
            composable("account/about") { AboutRoute(nav) }
            composable("friends") { FriendsRoute(nav) }
            composable("friends/add") { AddFriendRoute(nav) }
            composable("account") { AccountRoute(nav) }
            composable("recorder") { RecorderRoute(nav) }
        }

        if (showTabBar) {
            BHTabBar(
                tabs = tabs,
                selectedRoute = current,
                onSelect = { tab ->
                    if (tab.isAction) {
                        // With no popUpTo, the recorder is pushed above the current tab, and Back
                        // returns there. Single-top stops a second copy stacking while it is
                        // already on top.
                        nav.navigate("recorder") { launchSingleTop = true }
                    } else {
                        nav.navigate(tab.route) {
                            // Everything above "habits" is popped and its state saved. From
                            // "friends", tapping Account leaves habits → account, and Back goes to
                            // habits.
                            popUpTo("habits") { saveState = true }
                            launchSingleTop = true
                            // Brings back the saved stack of the tab being reselected.
                            restoreState = true
                        }
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}
