package com.renrivio.haku_x.ui.hdd

import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.common.DeleteButton
import com.renrivio.haku_x.ui.common.EmptyText
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.NoticeEffect
import com.renrivio.haku_x.ui.common.ProgressBlock
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.fractionOf

/**
 * The virtual hard disk: the space each kind of data takes, the dashboard, and per game its
 * saves, game data and save states, then the cache drives. Every deletion asks first.
 */
@Composable
fun HddScreen(onBack: () -> Unit, vm: HddViewModel = viewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    var exporting by remember { mutableStateOf<HddStore.TitleFolder?>(null) }
    val enabled = !state.loading && !state.busy
    fun size(bytes: Long) = Formatter.formatShortFileSize(context, bytes)

    NoticeEffect(snackbar, notice, vm::noticeShown)

    val zip = arrayOf("application/zip", "application/x-zip-compressed")
    val pickDashboard = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::installDashboard)
    }
    val pickSaves = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::reviewImport)
    }
    val exportTo = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val title = exporting
        exporting = null
        if (uri != null && title != null) vm.exportSaves(title, uri)
    }

    SubScreen(title = stringResource(R.string.hdd_title), onBack = onBack, snackbarHost = snackbar) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            Box(Modifier.fillMaxWidth().height(4.dp)) {
                if (state.loading || state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Hint(stringResource(R.string.hdd_desc))

                Section(stringResource(R.string.hdd_space))
                state.usage?.let { u ->
                    listOf(
                        R.string.hdd_space_system to u.system,
                        R.string.hdd_space_title_data to u.titleData,
                        R.string.hdd_space_saves to u.saves,
                        R.string.hdd_space_caches to u.caches,
                        R.string.hdd_space_states to u.states,
                    ).forEach { (label, bytes) ->
                        ListItem(headlineContent = { Text(stringResource(label)) }, trailingContent = { Text(size(bytes)) })
                    }
                }

                Section(stringResource(R.string.hdd_dashboard))
                Hint(stringResource(R.string.hdd_dashboard_desc))
                val installing = state.installing
                if (installing != null) {
                    Box(Modifier.padding(16.dp)) {
                        ProgressBlock(fractionOf(installing.first, installing.second), stringResource(R.string.hdd_dashboard_installing))
                    }
                } else {
                    ActionItem(
                        title = stringResource(R.string.hdd_dashboard_install),
                        subtitle = if (state.dashboard) stringResource(R.string.hdd_dashboard_installed) else null,
                        icon = Icons.Filled.Add,
                        enabled = enabled,
                        onClick = { pickDashboard.launch(zip) },
                    )
                }

                Section(stringResource(R.string.hdd_saves))
                if (state.saves.isEmpty() && !state.loading) EmptyText(stringResource(R.string.hdd_saves_none))
                state.saves.forEach { t ->
                    TitleRow(
                        t,
                        pluralStringResource(R.plurals.hdd_saves_count, t.count, t.count) + " · " + size(t.size),
                        enabled,
                        onDelete = { confirm = Confirm(R.string.hdd_save_delete, context.getString(R.string.hdd_save_delete_desc)) { vm.delete(t.dir) } },
                    ) {
                        TextButton(onClick = { exporting = t; exportTo.launch("${t.id}.zip") }, enabled = enabled) {
                            Text(stringResource(R.string.hdd_save_export))
                        }
                    }
                }
                ActionItem(
                    title = stringResource(R.string.hdd_saves_import),
                    subtitle = stringResource(R.string.hdd_saves_import_desc),
                    icon = Icons.Filled.Archive,
                    enabled = enabled,
                    onClick = { pickSaves.launch(zip) },
                )

                if (state.titleData.isNotEmpty()) Section(stringResource(R.string.hdd_title_data))
                state.titleData.forEach { t ->
                    TitleRow(t, size(t.size), enabled, onDelete = {
                        confirm = Confirm(R.string.hdd_title_data_delete, context.getString(R.string.hdd_title_data_delete_desc)) { vm.delete(t.dir) }
                    })
                }

                if (state.states.isNotEmpty()) Section(stringResource(R.string.hdd_states))
                state.states.forEach { t ->
                    TitleRow(t, pluralStringResource(R.plurals.hdd_states_count, t.count, t.count) + " · " + size(t.size), enabled, onDelete = {
                        confirm = Confirm(R.string.hdd_states_delete, context.getString(R.string.hdd_states_delete_desc)) { vm.delete(t.dir) }
                    })
                }

                Section(stringResource(R.string.hdd_caches))
                Hint(stringResource(R.string.hdd_caches_desc))
                state.caches.forEach { c ->
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.hdd_cache_drive, c.drive)) },
                        supportingContent = {
                            Text(
                                if (c.size == 0L) stringResource(R.string.hdd_cache_empty)
                                else pluralStringResource(R.plurals.hdd_cache_used, c.titles, c.titles) + " · " + size(c.size)
                            )
                        },
                        trailingContent = {
                            TextButton(
                                onClick = {
                                    confirm = Confirm(R.string.hdd_cache_clear_title, context.getString(R.string.hdd_cache_clear_desc), R.string.hdd_cache_clear) { vm.clear(c) }
                                },
                                enabled = enabled && c.size > 0L,
                            ) { Text(stringResource(R.string.hdd_cache_clear)) }
                        },
                    )
                }
            }
        }
    }

    confirm?.let { c ->
        ConfirmDialog(
            title = stringResource(c.title),
            text = c.text,
            confirmLabel = stringResource(c.confirm),
            onConfirm = { confirm = null; c.action() },
            onDismiss = { confirm = null },
        )
    }
    state.review?.let { (_, z) ->
        ConfirmDialog(
            title = stringResource(R.string.hdd_saves_import_title),
            text = listOfNotNull(
                pluralStringResource(R.plurals.hdd_saves_import_confirm, z.saves, z.saves),
                pluralStringResource(R.plurals.hdd_saves_import_confirm_files, z.files, z.files),
                if (z.replace > 0) pluralStringResource(R.plurals.hdd_saves_import_replace, z.replace, z.replace) else null,
            ).joinToString("\n"),
            confirmLabel = stringResource(R.string.hdd_saves_import_go),
            onConfirm = vm::importSaves,
            onDismiss = vm::cancelImport,
        )
    }
}

/** A game's row: its name (or title id), [detail], the [actions] and a delete button. */
@Composable
fun TitleRow(t: HddStore.TitleFolder, detail: String, enabled: Boolean, onDelete: () -> Unit, actions: @Composable () -> Unit = {}) {
    ListItem(
        headlineContent = { Text(t.name ?: stringResource(R.string.hdd_title_id, t.id)) },
        supportingContent = { Text(detail) },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                actions()
                DeleteButton(onDelete, enabled)
            }
        },
    )
}
