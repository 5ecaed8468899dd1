package com.renrivio.haku_x.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.PreviousVersion
import com.renrivio.haku_x.ui.common.OnboardingCard
import com.renrivio.haku_x.ui.common.OnboardingLead
import com.renrivio.haku_x.ui.common.OnboardingNote
import com.renrivio.haku_x.ui.common.OnboardingPage
import com.renrivio.haku_x.ui.common.ProgressBlock
import com.renrivio.haku_x.ui.common.SwitchItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ASK leads to RUNNING, which ends in DONE or FAILED; Retry takes FAILED back to RUNNING.
 */
private enum class Step { ASK, RUNNING, DONE, FAILED }

// Shows what the previous version left and brings it over, or skips it; either way the question
// is not asked again.
@Composable
fun MigrateScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // Remembered so one instance serves every recomposition.
    val previous = remember { PreviousVersion(context) }
    val scope = rememberCoroutineScope()
    // Read off the main thread: the saves are listed from the old hard disk image.
    var found by remember { mutableStateOf<PreviousVersion.Found?>(null) }
    // Null when the old hard disk can't be read.
    var saves by remember { mutableStateOf<List<String>?>(emptyList()) }
    var replaced by remember { mutableStateOf(0) }
    LaunchedEffect(Unit) {
        val (f, s, r) = withContext(Dispatchers.IO) {
            // With nothing found, an empty Found still lets the page show Skip and Go instead of
            // waiting forever.
            val f = previous.find() ?: PreviousVersion.Found(false, null, null, false)
            val s = previous.saves(f)
            // An unreadable disk counts as no saves, so nothing is reported as replaced.
            Triple(f, s, previous.replaced(s.orEmpty()))
        }
        saves = s
        replaced = r
        // Set last: the cards wait on found, so saves and replaced are already in place when they
        // first show.
        found = f
    }
    var bring by remember { mutableStateOf(true) }
    var step by remember { mutableStateOf(Step.ASK) }
    var driverKept by remember { mutableStateOf<Boolean?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    fun start(f: PreviousVersion.Found) {
        step = Step.RUNNING
        scope.launch {
            // The switch only counts while there are saves; a null or empty list migrates without
            // them, though bring starts true.
            withContext(Dispatchers.IO) { runCatching { previous.migrate(f, bring && !saves.isNullOrEmpty()) } }
                .onSuccess { driverKept = it; step = Step.DONE }
                .onFailure { error = it.message; step = Step.FAILED }
        }
    }

    OnboardingPage(title = stringResource(R.string.migrate_title)) {
        OnboardingLead(stringResource(R.string.migrate_subtitle))
        // Until the lookup returns, only the title and lead show, with no buttons.
        val f = found ?: return@OnboardingPage
        if (f.bios) OnboardingCard(stringResource(R.string.migrate_bios_title)) { Text(stringResource(R.string.migrate_bios_body)) }
        if (f.hdd != null) OnboardingCard(stringResource(R.string.migrate_hdd_title)) {
            Text(stringResource(R.string.migrate_hdd_image))
            Text(saves?.let { pluralStringResource(R.plurals.migrate_hdd_saves, it.size, it.size) } ?: stringResource(R.string.migrate_hdd_unreadable))
            if (!saves.isNullOrEmpty()) {
                // Locked once started, so a retry after failure uses the choice the first run was
                // made with.
                SwitchItem(stringResource(R.string.migrate_hdd_bring), null, bring) { if (step == Step.ASK) bring = it }
                if (bring && replaced > 0) OnboardingNote(pluralStringResource(R.plurals.migrate_hdd_replaces, replaced, replaced))
                // Saves are signed per console, and this one's files are not known.
                if (bring) OnboardingNote(stringResource(R.string.migrate_hdd_nokeys))
            }
        }
        if (f.folderLost) OnboardingCard(stringResource(R.string.migrate_folder_title)) { Text(stringResource(R.string.migrate_folder_lost)) }
        when (step) {
            Step.ASK -> Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Skipping records the answer here before leaving.
                TextButton(onClick = { AppPrefs(context).previousMigrated = true; onDone() }) { Text(stringResource(R.string.migrate_skip)) }
                Button(onClick = { start(f) }) { Text(stringResource(R.string.migrate_go)) }
            }
            Step.RUNNING -> ProgressBlock(null, stringResource(R.string.migrate_running))
            Step.DONE -> {
                // No driver card when migrate gave null.
                driverKept?.let { kept ->
                    OnboardingCard(stringResource(R.string.migrate_driver_title)) {
                        Text(stringResource(if (kept) R.string.migrate_driver_kept else R.string.migrate_driver_system))
                    }
                }
                Text(stringResource(R.string.migrate_done))
                Button(onClick = onDone, modifier = Modifier.align(Alignment.End)) { Text(stringResource(R.string.migrate_finish)) }
            }
            Step.FAILED -> {
                Text(stringResource(R.string.migrate_failed))
                error?.let { OnboardingNote(it) }
                // Retry runs migrate again with the same findings.
                Button(onClick = { start(f) }, modifier = Modifier.align(Alignment.End)) { Text(stringResource(R.string.migrate_retry)) }
            }
        }
    }
}
