/*
 * Shows a screen for choosing which GPU driver the app uses: the system driver, an orphaned
 * selection whose package files are gone, or one of the installed packages. It can also add a
 * package from a picked zip and delete packages after a confirmation. The view model supplies
 * state and notices as flows, and every user action goes back to it through use, useSystem, add,
 * delete or deleteOrphan. Two local state values, deleting and deletingOrphan, decide which
 * confirmation dialog is drawn after the main content. All controls are disabled while the view
 * model reports loading or busy.
 */
package com.renrivio.haku_x.ui.driver

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.common.DeleteButton
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.NoticeEffect
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen

@Composable
fun GpuDriverScreen(
    onBack: () -> Unit,
    vm: GpuDriverViewModel = viewModel(),
) {
    // Collected with lifecycle awareness, so the screen recomposes on each new state only while
    // the lifecycle is active.
    val state by vm.state.collectAsStateWithLifecycle()
    // NoticeEffect receives this notice together with vm::noticeShown as its callback, and the
    // snackbar is the host it gets.
    val notice by vm.notice.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The package being deleted in a confirmation, if any.
    var deleting by remember { mutableStateOf<GpuDriverHelper.DriverMetadata?>(null) }
    // Only a flag is kept here, because the orphan itself is read from state when the dialog is
    // drawn.
    var deletingOrphan by remember { mutableStateOf(false) }

    NoticeEffect(snackbar, notice, vm::noticeShown)

    // OpenDocument gives null when the user cancels the picker, so only a real uri reaches vm.add.
    val pickZip = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.add(uri)
    }
    // Controls are enabled only when the state is neither loading nor busy.
    val controlsEnabled = !state.loading && !state.busy

    SubScreen(
        title = stringResource(R.string.settings_gpu_driver_title),
        onBack = onBack,
        snackbarHost = snackbar,
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            // The fixed 4dp box keeps room for the indicator even when it is hidden, so the list
            // below does not jump as loading starts and stops.
            Box(
                modifier = Modifier.fillMaxWidth().height(4.dp),
            ) {
                if (state.loading || state.busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }

            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Hint(stringResource(R.string.gpu_driver_desc))

                Section(stringResource(R.string.gpu_driver_section))
                // The system row is checked only after loading finishes and when neither a package
                // nor an orphan is selected.
                DriverRow(
                    title = stringResource(R.string.gpu_driver_system_choice),
                    detail = stringResource(R.string.gpu_driver_system_desc),
                    selected = !state.loading && state.inUse == null && state.orphan == null,
                    enabled = controlsEnabled,
                    onSelect = vm::useSystem,
                    onDelete = null,
                )
                // A selected package whose files are gone: keep it shown so it can be
                // removed here too. Selecting it does nothing.
                state.orphan?.let { orphan ->
                    DriverRow(
                        title = GpuDriverViewModel.label(orphan),
                        detail = buildList {
                            // If the orphan has no details, its only detail line is the
                            // missing-package notice.
                            details(orphan)?.let { add(it) }
                            add(stringResource(R.string.gpu_driver_no_package))
                        }.joinToString("\n"),
                        selected = true,
                        enabled = controlsEnabled,
                        onSelect = {},
                        onDelete = { deletingOrphan = true },
                    )
                }
                // A package row is checked when its path equals inUse. onSelect skips vm.use for
                // the row already in use, so tapping the checked row does nothing.
                state.drivers.forEach { driver ->
                    DriverRow(
                        title = GpuDriverViewModel.label(driver),
                        detail = details(driver),
                        selected = driver.path == state.inUse,
                        enabled = controlsEnabled,
                        onSelect = {
                            if (driver.path != state.inUse) vm.use(driver)
                        },
                        onDelete = { deleting = driver },
                    )
                }

                // Separate controls from the list above so they don't read as options.
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                // The add action shares controlsEnabled with the rows, so no new package can be
                // picked while work is in progress.
                ActionItem(
                    title = stringResource(R.string.gpu_driver_add),
                    subtitle = stringResource(R.string.gpu_driver_add_desc),
                    icon = Icons.Filled.Add,
                    enabled = controlsEnabled,
                    onClick = {
                        // Zip archives are reported under several MIME types.
                        pickZip.launch(
                            arrayOf(
                                "application/zip",
                                "application/x-zip-compressed",
                                "application/octet-stream",
                            )
                        )
                    },
                )
            }
        }
    }

    // The dialog text is chosen when the dialog is drawn. It uses the in-use variant if the
    // package is the current selection. Confirming clears deleting before calling vm.delete, so
    // the dialog closes at once.
    deleting?.let { d ->
        val name = GpuDriverViewModel.label(d)
        val inUse = d.path == state.inUse
        ConfirmDialog(
            title = stringResource(R.string.gpu_driver_delete),
            text = stringResource(
                if (inUse) R.string.gpu_driver_delete_text_in_use else R.string.gpu_driver_delete_text,
                name,
            ),
            confirmLabel = stringResource(R.string.common_delete),
            onConfirm = { deleting = null; vm.delete(d) },
            onDismiss = { deleting = null },
        )
    }
    // The orphan is always the current selection, so this dialog always uses the in-use text. If
    // the orphan has left the state, the name shown is blank.
    if (deletingOrphan) {
        ConfirmDialog(
            title = stringResource(R.string.gpu_driver_delete),
            text = stringResource(
                R.string.gpu_driver_delete_text_in_use,
                state.orphan?.let { GpuDriverViewModel.label(it) } ?: "",
            ),
            confirmLabel = stringResource(R.string.common_delete),
            onConfirm = { deletingOrphan = false; vm.deleteOrphan() },
            onDismiss = { deletingOrphan = false },
        )
    }
}

/** Secondary lines under a package name: description, then version, vendor, and author. */
@Composable
fun details(d: GpuDriverHelper.DriverMetadata): String? {
    // Missing fields are dropped before joining. For example, with a version and an author but no
    // vendor, the result is the formatted version, then " · ", then the formatted author. With
    // none of the three it becomes null.
    val extras = listOfNotNull(
        d.driverVersion?.let { stringResource(R.string.gpu_driver_version, it) },
        d.vendor,
        d.author?.let { stringResource(R.string.gpu_driver_by, it) },
    ).joinToString(" · ").ifEmpty { null }
    // The description and the extras line are joined with a newline. When both are null the joined
    // string is empty and becomes null, so the row gets no supporting text.
    return listOfNotNull(d.description, extras).joinToString("\n").ifEmpty { null }
}

/**
 * Draws one radio-style row. When onDelete is null the row has no delete button, as with the
 * system driver row.
 */
@Composable
fun DriverRow(
    title: String,
    detail: String?,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = detail?.let { text -> { Text(text) } },
        leadingContent = {
            // A bare RadioButton (onClick null): the row's selectable() owns the interaction,
            // which gets it the ripple and a large touch target. A RadioButton taps only its own
            // tiny dot. Disabled while busy, like the row itself.
            RadioButton(selected = selected, onClick = null, enabled = enabled)
        },
        trailingContent = onDelete?.let { { DeleteButton(it, enabled) } },
        modifier = Modifier.selectable(
            selected = selected,
            onClick = onSelect,
            role = Role.RadioButton,
            enabled = enabled,
        ),
    )
}
