/*
 * Builds the app's whole navigation graph in one composable and picks its start screen from two
 * flags: migration wins over setup, and the library is the default. On first composition it runs
 * an update check that shows a toast only when a release comes back. It also pushes the Insignia
 * wizard on top when asked. Per-game screens take a key from GameOverrides.gameKey and the game
 * title as optional query arguments, so the same routes also serve the settings entries that pass
 * none. Game, state, dashboard and setup launches go back to the caller through the lambdas.
 */
package com.renrivio.haku_x.ui

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.savedstate.getInt
import androidx.savedstate.getString
import com.renrivio.haku_x.R
import com.renrivio.haku_x.advanced.AdvancedScreen
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.controllers.ControllerMappingScreen
import com.renrivio.haku_x.ui.controllers.ControllersScreen
import com.renrivio.haku_x.ui.controls.ControlsEditorScreen
import com.renrivio.haku_x.ui.driver.GpuDriverScreen
import com.renrivio.haku_x.ui.hdd.HddScreen
import com.renrivio.haku_x.ui.insignia.InsigniaWizard
import com.renrivio.haku_x.ui.library.LibraryScreen
import com.renrivio.haku_x.ui.mods.ModsScreen
import com.renrivio.haku_x.ui.mods.PatchBrowser
import com.renrivio.haku_x.ui.mods.TrainerBrowser
import com.renrivio.haku_x.ui.settings.GameSettingsScreen
import com.renrivio.haku_x.ui.settings.SettingsScreen
import com.renrivio.haku_x.ui.setup.MigrateScreen
import com.renrivio.haku_x.ui.setup.SetupScreen

@Composable
fun HakuXApp(needsMigration: Boolean, needsSetup: Boolean, onLaunchGame: (Game) -> Unit, onLaunchState: (Game, SaveStateStore, Int) -> Unit, onLaunchDashboard: () -> Unit, onLaunchSetup: (Uri) -> Unit, openInsignia: Boolean = false) {
    // Remembered so every route lambda below shares one controller across recompositions.
    val nav = rememberNavController()
    val ctx = LocalContext.current

    // Update check on launch. Silent if up to date; a toast if a newer version exists.
    LaunchedEffect(Unit) {
        val release = Updates.checkAtStart(ctx)
        if (release != null) Toast.makeText(ctx, ctx.getString(R.string.update_toast, release.version), Toast.LENGTH_LONG).show()
    }
    val start = when {
        needsMigration -> "migrate"
        needsSetup -> "setup"
        else -> "library"
    }
    // Only deep-link to the wizard when the start destination is the library.
    LaunchedEffect(Unit) { if (openInsignia && start == "library") nav.navigate("insignia") }
    NavHost(navController = nav, startDestination = start) {
        // popUpTo with inclusive removes the migrate entry, so Back from setup or library does not
        // return to it. The next screen repeats the migration-first order: setup if needed,
        // otherwise library.
        composable("migrate") { MigrateScreen({ nav.navigate(if (needsSetup) "setup" else "library") { popUpTo("migrate") { inclusive = true } } }) }
        composable("setup") { SetupScreen { nav.navigate("library") { popUpTo("setup") { inclusive = true } } } }
        composable("library") {
            // Turnip-pick note, surfaced as a dismissible dialog when the library shows.
            val turnipState = remember { mutableStateOf(false) }
            var turnipNote by turnipState
            // The note is marked shown before the dialog shows, so it appears once even if the
            // app closes before it is dismissed.
            LaunchedEffect(Unit) { checkTurnipNote(ctx, turnipState) }
            if (turnipNote) {
                ConfirmDialog(
                    title = stringResource(R.string.turnip_note_title),
                    text = stringResource(R.string.turnip_note_text),
                    confirmLabel = stringResource(R.string.turnip_note_open),
                    onConfirm = { turnipNote = false; nav.navigate("gpu_driver") },
                    onDismiss = { turnipNote = false },
                    dismissLabel = stringResource(R.string.turnip_note_later),
                )
            }
            // The game-settings callback accepts a null disc info and falls back to 0 for title id
            // and version. The mods and trainers callbacks dereference d directly, so they expect
            // it to be non-null.
            LibraryScreen(onLaunchGame, { nav.navigate("settings") }, { g, d -> nav.navigate(Routes.game(GameOverrides.gameKey(d?.titleId ?: 0L, d?.version ?: 0L, g.relativePath), g.title)) }, onLaunchState, { g, d -> nav.navigate(Routes.mods(GameOverrides.gameKey(d.titleId, d.version, g.relativePath), g.title)) }, { g, d -> nav.navigate(Routes.trainers(GameOverrides.gameKey(d.titleId, d.version, g.relativePath), g.title)) }, onLaunchDashboard)
        }
        // Both arguments default to an empty string. ModsScreen receives the key as is, while its
        // trainers and patches links reuse the same key and title.
        composable("mods?key={key}&title={title}", listOf(navArgument("key") { type = NavType.StringType; defaultValue = "" }, navArgument("title") { type = NavType.StringType; defaultValue = "" })) { e ->
            val key = e.arguments?.getString("key") ?: ""; val title = e.arguments?.getString("title") ?: ""
            ModsScreen(key, title, { nav.popBackStack() }, { nav.navigate(Routes.trainers(key, title)) }, { nav.navigate(Routes.patches(key, title)) })
        }
        // An empty key is turned into null here, which is how this browser is opened with no game.
        // The trainers and advanced routes do the same.
        composable("patches?key={key}&title={title}", listOf(navArgument("key") { type = NavType.StringType; defaultValue = "" }, navArgument("title") { type = NavType.StringType; defaultValue = "" })) { e ->
            PatchBrowser(e.arguments?.getString("key")?.takeIf { it.isNotEmpty() }, e.arguments?.getString("title") ?: "") { nav.popBackStack() }
        }
        composable("trainers?key={key}&title={title}", listOf(navArgument("key") { type = NavType.StringType; defaultValue = "" }, navArgument("title") { type = NavType.StringType; defaultValue = "" })) { e ->
            TrainerBrowser(e.arguments?.getString("key")?.takeIf { it.isNotEmpty() }, e.arguments?.getString("title") ?: "") { nav.popBackStack() }
        }
        // The lambdas are positional, so their order must match SettingsScreen's parameter order.
        // Trainers, patches and advanced are opened through the argument-less Routes builders.
        composable("settings") {
            SettingsScreen(
                { nav.navigate(Routes.trainers()) },
                { nav.navigate(Routes.patches()) },
                { nav.navigate(Routes.advanced()) },
                { nav.popBackStack() },
                { nav.navigate("controls") },
                { nav.navigate("controllers") },
                { nav.navigate("hdd") },
                { nav.navigate("gpu_driver") },
                { nav.navigate("migrate_again") },
                { nav.navigate("insignia") })
        }
        // The wizard gets the caller's dashboard and setup launchers directly, not routes in this
        // graph.
        composable("insignia") { InsigniaWizard({ nav.popBackStack() }, onLaunchDashboard, onLaunchSetup) }
        composable("advanced?key={key}", listOf(navArgument("key") { type = NavType.StringType; defaultValue = "" })) { e ->
            AdvancedScreen(e.arguments?.getString("key")?.takeIf { it.isNotEmpty() }) { nav.popBackStack() }
        }
        composable("gpu_driver") { GpuDriverScreen({ nav.popBackStack() }) }
        // Reuses the migration screen from settings, but on completion it only pops back instead
        // of moving to setup or library.
        composable("migrate_again") { MigrateScreen({ nav.popBackStack() }) }
        composable("hdd") { HddScreen({ nav.popBackStack() }) }
        // Controller mapping: list → per-device edit.
        composable("controllers") { ControllersScreen({ nav.popBackStack() }, { id -> nav.navigate(Routes.mapping(id)) }) }
        // The id is IntType with no default, so the route needs a value. The -1 is used only when
        // the arguments bundle itself is absent.
        composable("mapping/{id}", listOf(navArgument("id") { type = NavType.IntType })) { e ->
            ControllerMappingScreen(e.arguments?.getInt("id") ?: -1) { nav.popBackStack() }
        }
        composable("controls") { ControlsEditorScreen { nav.popBackStack() } }
        // The key is forwarded to the advanced route. If it is empty there, the advanced screen
        // gets null, the same as opening it from settings.
        composable("game?key={key}&title={title}", listOf(
            navArgument("key") { type = NavType.StringType; defaultValue = "" },
            navArgument("title") { type = NavType.StringType; defaultValue = "" }
        )) { e ->
            GameSettingsScreen(
                e.arguments?.getString("key") ?: "",
                e.arguments?.getString("title") ?: "",
                { nav.popBackStack() }
            ) { nav.navigate(Routes.advanced(e.arguments?.getString("key") ?: "")) }
        }
    }
}
