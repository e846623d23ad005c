/*
 * Picks the top-level UI from the auth session status. A signed-in session calls syncFilterLogs
 * and drains the queue, then shows the tabbed scaffold. Loading from storage shows a centred
 * spinner, and any other status shows the sign-in gate. The testing banner is drawn last in the
 * same Box, so it sits over whichever branch is showing.
 */
package com.jalletia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalletia.android.pelmetra.JalleTiaPelmetra
import com.jalletia.android.ui.MainScaffold
import com.jalletia.android.ui.RootViewModel
import com.jalletia.android.ui.screens.AuthGateScreen
import com.jalletia.android.ui.theme.Paper
import com.pelmetra.android.ui.TestingBanner
import io.github.jan.supabase.gotrue.SessionStatus

/** The app's root: the sign-in gate or the tabbed scaffold, with the testing banner over both. */
@Composable
fun JalleTiaRoot() {
    val vm: RootViewModel = hiltViewModel()
    val session by vm.sessionStatus.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize().background(Paper.paper)) {
        when (session) {
            is SessionStatus.Authenticated -> {
                // Keyed on Unit, this runs once each time the Authenticated branch enters
                // composition, such as after a sign-in. It is cancelled if the session leaves that
                // state.
                LaunchedEffect(Unit) {
                    vm.syncFilterLogs()
                    vm.queue.drainNow()
                }
                MainScaffold()
            }
            is SessionStatus.LoadingFromStorage ->
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Paper.ink)
            else -> AuthGateScreen()
        }
        TestingBanner(JalleTiaPelmetra.viewModel)
    }
}
