/*
 * Turns the friends screen's add action into a push of the friends/add route, which stacks above
 * the list.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jalletia.android.ui.screens.FriendsScreen

internal class FriendsRouteContent(
    private val nav: NavHostController
) {

    @Composable
    fun Content() {

        // Remembering on nav gives a stable lambda until the controller changes.
        val onAdd = remember(nav) { { nav.navigate("friends/add"); Unit } }

        FriendsScreen(onAddFriend = onAdd)
    }

}
