/*
 * Shows the per-game mods screen: two entries that lead to patches and trainers, then switch lists
 * for the game's catalog mods and cheats, which are left out while online play is on. The catalog
 * and the saved choices load once per gameKey. Each switch writes its new value to ModChoices and
 * to a Compose state map, so the saved choice and the switch shown on screen stay in step.
 */
package com.renrivio.haku_x.ui.mods

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.data.ModCatalog
import com.renrivio.haku_x.data.ModChoices
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.EmptyText
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.SwitchItem

@Composable
fun ModsScreen(
    gameKey: String,
    title: String,
    onBack: () -> Unit,
    onTrainers: () -> Unit,
    onPatches: () -> Unit,
) {
    val context = LocalContext.current

    // This is read fresh on each recomposition, not remembered, so it follows the current stored
    // setting.
    val onlinePlay = AdvancedStore(context).onlinePlay

    val game = remember(gameKey) { ModCatalog.load(context, gameKey) }
    val choices = remember(gameKey) { ModChoices(context, gameKey) }

    // The map is filled once from the saved choices and is then what the switches show; keying on
    // gameKey rebuilds it when the game changes. If two mods share an id, the later one's value
    // wins.
    val modEnabled = remember(gameKey) {
        mutableStateMapOf<String, Boolean>().apply {
            game.mods.forEach { put(it.id, choices.mod(it.id)) }
        }
    }
    // Cheats are keyed by name, so cheats with the same name share one entry and one on/off state.
    val cheatEnabled = remember(gameKey) {
        mutableStateMapOf<String, Boolean>().apply {
            game.cheats.forEach { put(it.name, choices.cheat(it.name)) }
        }
    }

    SubScreen(stringResource(R.string.mods_title), onBack, title) {
        Column(Modifier.padding(it).fillMaxSize().verticalScroll(rememberScrollState())) {
            ActionItem(
                title = "Game patches",
                subtitle = "Import and toggle guarded patches for this game revision",
                onClick = onPatches
            )
            ActionItem(
                title = "Trainer browser",
                subtitle = "Scan a folder, choose matching trainers and configure options",
                onClick = onTrainers
            )

            // This empty message can still show while online play is on, above the hint.
            if (game.isEmpty) EmptyText(stringResource(R.string.mods_none))

            if (onlinePlay) {
                // Under online play the mod and cheat toggles are hidden.
                Hint("Online play protection blocks gameplay mods, cheats and trainers. Built-in compatibility fixes remain allowed; imported fixes need release-registry approval. Use Advanced to choose an offline trainer session; networking will be forced off.")
            }

            if (game.mods.isNotEmpty() && !onlinePlay) {
                Section(stringResource(R.string.mods_section_mods))
                Hint(stringResource(R.string.mods_mods_desc))
                // The subtitle joins the non-empty parts with a newline. Description "Faster
                // loading" with no author gives just "Faster loading", and if both parts are empty
                // it becomes null, so no subtitle line is shown.
                game.mods.forEach { mod ->
                    val sub = listOf(mod.description, if (mod.author.isNotEmpty()) stringResource(R.string.mods_by, mod.author) else "")
                        .filter(String::isNotEmpty).joinToString("\n").ifEmpty { null }
                    // A missing map entry reads as off. The toggle saves the choice first, then
                    // updates the map to redraw the switch.
                    SwitchItem(mod.name, sub, modEnabled[mod.id] == true) { on ->
                        choices.setMod(mod.id, on); modEnabled[mod.id] = on
                    }
                }
            }

            if (game.cheats.isNotEmpty() && !onlinePlay) {
                Section(stringResource(R.string.mods_section_cheats))
                Hint(stringResource(R.string.mods_cheats_desc))
                // An empty note becomes null, so the switch gets no subtitle.
                game.cheats.forEach { cheat ->
                    SwitchItem(cheat.name, cheat.note.ifEmpty { null }, cheatEnabled[cheat.name] == true) { on ->
                        choices.setCheat(cheat.name, on); cheatEnabled[cheat.name] = on
                    }
                }
            }
        }
    }
}
