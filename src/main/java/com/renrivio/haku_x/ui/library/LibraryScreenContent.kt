/*
 * Lays out the library screen as a column: a top row of controls, a fixed legend row, and a
 * pull-to-refresh area that holds the game list body. The function keeps no state of its own. It
 * reads the State and MutableState holders it is given and forwards user actions, either straight
 * to the view model (query edits, refresh) or through openDashboardOrAsk, showUpdateDialog and
 * changeViewMode. It reads state.value, update.value and viewMode.value during composition, so a
 * change to any of them recomposes the parts that use it. The per-game callbacks are not used here
 * and are passed unchanged to libraryScreenBody.
 */
package com.renrivio.haku_x.ui.library

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.LibraryViewMode
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.data.Updates

// Part of the LibraryScreen content: the top bar row with the search field and
// view picker, the trainer and custom-setup row, and the pull-to-refresh body.
@Composable
fun LibraryScreenContent(
    vm: LibraryViewModel,
    state: State<LibraryState>,
    onDashboard: () -> Unit,
    viewMode: MutableState<LibraryViewMode>,
    displayPrefs: SharedPreferences,
    onOpenSettings: () -> Unit,
    dashboardAsk: MutableState<Boolean>,
    update: State<Updates.Release?>,
    updateDialog: MutableState<Boolean>,
    onLaunch: (Game) -> Unit,
    onGameSettings: (Game, DiscInfo?) -> Unit,
    onLoadState: (Game, SaveStateStore, Int) -> Unit,
    onMods: (Game, DiscInfo) -> Unit,
    onTrainers: (Game, DiscInfo) -> Unit,
    padding: PaddingValues,
) {
    // The incoming padding is applied before fillMaxSize, so the column fills only the space left
    // inside that padding.
    Column(Modifier.padding(padding).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The click does not call onDashboard directly. openDashboardOrAsk gets the state and
            // the dashboardAsk flag and decides what to do.
            IconButton(onClick = { openDashboardOrAsk(onDashboard, state, dashboardAsk) }, modifier = Modifier.padding(end = 4.dp)) { HakuXMark(size = 28.dp) }
            // Weight 1f gives the search field all the width left over after the fixed-size
            // buttons, which keeps every control on one row. The shown query is read from state,
            // and each edit goes to vm.setQuery.
            SearchField(
                query = state.value.query,
                onQueryChange = vm::setQuery,
                modifier = Modifier.weight(1f),
            )
            // The update button exists only while update holds a release. When the value is null,
            // the button is left out and the buttons after it shift left.
            if (update.value != null) {
                IconButton(onClick = { showUpdateDialog(updateDialog) }, modifier = Modifier.padding(start = 4.dp)) {
                    Icon(Icons.Outlined.SystemUpdate, contentDescription = "Update available")
                }
            }
            // This button and the pull gesture below both call vm.refresh.
            IconButton(onClick = vm::refresh, modifier = Modifier.padding(start = 4.dp)) {
                Icon(Icons.Outlined.Refresh, contentDescription = "Refresh")
            }
            // The picker only reports the chosen mode. Updating viewMode is left to
            // changeViewMode, which also receives displayPrefs.
            LibraryViewPicker(
                viewMode.value,
                { changeViewMode(displayPrefs, viewMode, it) },
            )
            // This is the same onOpenSettings callback that is also passed to the body.
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Filled.Settings, contentDescription = "Settings")
            }
        }

        // This row reads no state and always shows both markers. Its icons have no content
        // description because the text beside each one already names it.
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Build, contentDescription = null, modifier = Modifier.size(14.dp))
            Text("Trainer enabled", style = MaterialTheme.typography.bodySmall)
            // The spacer adds to the 6.dp arrangement gap, so the two pairs are 6 + 8 + 6 = 20.dp
            // apart while each icon sits 6.dp from its label.
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Filled.Settings, contentDescription = null, modifier = Modifier.size(14.dp))
            Text("Custom setup", style = MaterialTheme.typography.bodySmall)
        }

        // The indicator follows state.value.loading rather than the gesture, so it stays visible
        // until the view model clears loading.
        PullToRefreshBox(
            isRefreshing = state.value.loading,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize().padding(top = 12.dp),
        ) {
            // The body runs in the PullToRefreshBox's BoxScope, so it can align its children within
            // the refresh area.
            libraryScreenBody(
                onLaunch = onLaunch,
                onGameSettings = onGameSettings,
                onLoadState = onLoadState,
                onMods = onMods,
                onTrainers = onTrainers,
                vm = vm,
                state = state,
                onOpenSettings = onOpenSettings,
                viewMode = viewMode,
            )
        }
    }
}
