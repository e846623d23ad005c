/*
 * Lets the add-friend screen finish by popping the back stack, returning to whichever destination
 * pushed it.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jalletia.android.ui.screens.AddFriendScreen

internal class AddFriendRouteContent(
    private val nav: NavHostController
) {

    @Composable
    fun Content() {

        val onBack = remember(nav) { {
            nav.popBackStack()
            Unit
        }
        }

        // The screen's done action is the back callback, so completing it leaves this destination.
        AddFriendScreen(onDone = onBack)
    }

}
