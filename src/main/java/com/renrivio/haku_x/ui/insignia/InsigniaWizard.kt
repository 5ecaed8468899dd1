/*
 * Runs a step-by-step onboarding flow for Insignia. The wizard composable keeps the current step
 * index, renders that step's body and draws back and next buttons below it. Every step reads one
 * InsigniaStatus collected from the view model, which is refreshed on each resume, so changes made
 * outside the screen show up when the user returns. The starting step is computed once from that
 * status by firstStep and survives recreation. The dashboard and setup-file steps report their
 * view-model jobs through JobBlock, and leaving for the dashboard or Setup first sets a preference
 * flag.
 */
package com.renrivio.haku_x.ui.insignia

import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Insignia
import com.renrivio.haku_x.ui.common.CheckItem
import com.renrivio.haku_x.ui.common.OnboardingCard
import com.renrivio.haku_x.ui.common.OnboardingLead
import com.renrivio.haku_x.ui.common.OnboardingNote
import com.renrivio.haku_x.ui.common.ProgressBlock
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.fractionOf

@Composable
fun InsigniaWizard(
    onBack: () -> Unit,
    onLaunchDashboard: () -> Unit,
    onLaunchSetup: (Uri) -> Unit,
    vm: InsigniaViewModel = viewModel(),
) {
    // The lifecycle-aware collection stops while the screen is below STARTED, so status only
    // drives recomposition while the screen is visible.
    val status by vm.status.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The step is kept as an ordinal Int so rememberSaveable can store it. firstStep reads
    // vm.status.value only on the first composition, so later status changes never move the step
    // on their own. For example, with only the network done, the wizard opens on DASHBOARD.
    var step by rememberSaveable { mutableIntStateOf(firstStep(vm.status.value).ordinal) }
    // With a Unit key the effect is never restarted, but its body runs on every resume. The status
    // is re-read after the user comes back from the browser, the dashboard or Setup. There is
    // nothing to undo on pause, so the cleanup block is empty.
    LifecycleResumeEffect(Unit) {
        vm.refresh()
        onPauseOrDispose { }
    }
    // The step changes only through the back button, which is shown only above index 0, and the
    // next button, which is replaced by Done on READY.
    val current = Step.entries[step]
    // Marks the wizard to be reopened after leaving for the dashboard or Setup.
    val resume = remember(context) { { AppPrefs(context).insigniaWizardResume = true } }
    // The flag is written before navigating, so it is already set when the screen is left.
    // Remembering the lambda keeps its identity stable for the step that receives it.
    val launchDashboard = remember(resume, onLaunchDashboard) { { resume(); onLaunchDashboard() } }
    val launchSetup = remember(resume, onLaunchSetup) { { uri: Uri -> resume(); onLaunchSetup(uri) } }
    // The subtitle shows a 1-based position: index 2 of six entries reads as step 3 of 6, followed
    // by the step title.
    SubScreen(
        title = stringResource(R.string.insignia_title),
        onBack = onBack,
        subtitle = stringResource(
            R.string.insignia_step_of, step + 1, Step.entries.size, stringResource(current.title)
        ),
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // Progress counts the current step as reached. With six entries, index 0 shows 1/6 and
            // the last index shows a full bar.
            LinearProgressIndicator(
                progress = { (step + 1f) / Step.entries.size },
                modifier = Modifier.fillMaxWidth(),
            )
            // Content width is capped on wide screens.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The outer column centers this width-capped column, so wide screens get centered
                // content up to 640dp.
                Column(
                    Modifier.widthIn(max = 640.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(stringResource(current.title), style = MaterialTheme.typography.headlineSmall)
                    // The when covers each Step entry, and each branch gets only the state and
                    // callbacks its step uses.
                    when (current) {
                        Step.INTRO -> IntroStep()
                        Step.CONNECTION -> ConnectionStep(status, vm)
                        Step.DASHBOARD -> DashboardStep(status, vm)
                        Step.REGISTER -> RegisterStep(status, vm, launchSetup)
                        Step.ACCOUNT -> AccountStep(status, launchDashboard)
                        Step.READY -> ReadyStep(status)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (step > 0) {
                    TextButton(onClick = { step-- }) { Text(stringResource(R.string.insignia_back)) }
                }
                Spacer(Modifier.weight(1f))
                // Done leaves through onBack instead of incrementing, so the step never moves past
                // READY.
                if (current == Step.READY) {
                    Button(onClick = onBack) { Text(stringResource(R.string.insignia_done)) }
                } else {
                    Button(onClick = { step++ }) {
                        // A proceeding intro reads "Start", not "Next".
                        Text(stringResource(if (current == Step.INTRO) R.string.insignia_start else R.string.insignia_next))
                    }
                }
            }
        }
    }
}

/**
 * Where to start on entry: the intro when nothing is done yet, the ready step when everything is,
 * otherwise the first thing still missing.
 */
fun firstStep(s: InsigniaStatus): Step {
    // The list order follows the steps after INTRO. s.setup is not checked here.
    val done = listOf(s.network, s.dashboard, s.registered, s.accounts.isNotEmpty())
    return when {
        done.none { it } -> Step.INTRO
        // Example: done = [true, false, true, false] gives indexOf(false) = 1 and so entries[2].
        done.all { it } -> Step.READY
        else -> Step.entries[done.indexOf(false) + 1] // +1 skips INTRO
    }
}

@Composable
fun ColumnScope.IntroStep() {
    // Static text only; this step reads no status.
    OnboardingLead(stringResource(R.string.insignia_intro))
    OnboardingCard(stringResource(R.string.insignia_intro_needs)) {
        Text(stringResource(R.string.insignia_intro_needs_list))
    }
    OnboardingNote(stringResource(R.string.insignia_intro_note))
}

@Composable
fun ColumnScope.ConnectionStep(s: InsigniaStatus, vm: InsigniaViewModel) {
    OnboardingLead(stringResource(R.string.insignia_connection))
    StepState(s.network, stringResource(R.string.insignia_connection_done), stringResource(R.string.insignia_connection_todo))
    // The button disappears once the refreshed status reports the network as set, and the state
    // line flips to the done text.
    if (!s.network) Button(onClick = vm::useInsignia) { Text(stringResource(R.string.insignia_connection_use)) }
    OnboardingNote(stringResource(R.string.insignia_connection_note, "46.101.64.175"))
}

@Composable
fun ColumnScope.DashboardStep(s: InsigniaStatus, vm: InsigniaViewModel) {
    // The job is null until an install has been started.
    val job by vm.dashboardJob.collectAsStateWithLifecycle()
    // A cancelled picker delivers null, which is ignored, so nothing is installed.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::installDashboard)
    }
    OnboardingLead(stringResource(R.string.insignia_dashboard))
    StepState(s.dashboard, stringResource(R.string.insignia_dashboard_done), stringResource(R.string.insignia_dashboard_todo))
    job?.let { JobBlock(it) }
    // Because job?.finished != false also holds for a null job, the buttons show before any job
    // and after it ends, but stay hidden while a copy is running.
    if (job == null || job?.finished != false) {
        // Filled until the dashboard is installed, outlined afterwards.
        val choose: () -> Unit = { pick.launch(arrayOf("application/zip", "application/x-zip-compressed")) }
        // Passing the zip MIME types limits the picker to archives.
        if (s.dashboard) OutlinedButton(onClick = choose) { Text(stringResource(R.string.insignia_dashboard_again)) }
        else Button(onClick = choose) { Text(stringResource(R.string.library_dashboard_choose)) }
    }
}

@Composable
fun ColumnScope.RegisterStep(s: InsigniaStatus, vm: InsigniaViewModel, launchSetup: (Uri) -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Same null-until-started rule as the dashboard job, but for the setup download.
    val job by vm.downloadJob.collectAsStateWithLifecycle()
    // This picker accepts any type, so a chosen file is passed as-is to chooseSetup.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::chooseSetup)
    }
    OnboardingLead(stringResource(R.string.insignia_register))

    OnboardingCard(stringResource(R.string.insignia_register_get)) {
        StepState(s.setup, stringResource(R.string.insignia_register_have), stringResource(R.string.insignia_register_need))
        // The setup file can be downloaded or picked from storage.
        job?.let { JobBlock(it) }
        // The buttons are hidden only while a download is in progress. A failed job that has
        // finished shows them again next to the error.
        if (job == null || job?.finished == true) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { vm.downloadSetup() }) { Text(stringResource(R.string.insignia_register_download)) }
                OutlinedButton(onClick = { pick.launch(arrayOf("*/*")) }) { Text(stringResource(R.string.insignia_register_choose)) }
            }
        }
        // The browser fallback appears only when the job carries an error.
        if (job?.error != null) {
            OnboardingNote(stringResource(R.string.insignia_register_browser_note))
            OutlinedButton(onClick = { uriHandler.openUri("https://github.com/insignia-live/setup-assistant-release/releases/latest") }) {
                Text(stringResource(R.string.insignia_register_browser))
            }
        }
    }

    OnboardingCard(stringResource(R.string.insignia_register_run)) {
        Text(stringResource(R.string.insignia_register_how))
        // If setupUri returns null, the click does nothing. Starting Setup requires both a setup
        // file and the network.
        Button(
            onClick = { Insignia.setupUri(context)?.let(launchSetup) },
            enabled = s.setup && s.network,
        ) { Text(stringResource(R.string.insignia_register_start)) }
        if (!s.network) OnboardingNote(stringResource(R.string.insignia_needs_connection))
    }

    // The wizard cannot observe whether Setup succeeded; the user confirms it.
    CheckItem(stringResource(R.string.insignia_register_confirm), null, s.registered, vm::setRegistered)
}

@Composable
fun ColumnScope.AccountStep(s: InsigniaStatus, launchDashboard: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    OnboardingLead(stringResource(R.string.insignia_account))
    // The done text lists all account names joined with ", ".
    StepState(
        s.accounts.isNotEmpty(),
        stringResource(R.string.insignia_account_done, s.accounts.joinToString(", ")),
        stringResource(R.string.insignia_account_todo),
    )
    OnboardingCard(stringResource(R.string.insignia_account_have)) {
        Text(stringResource(R.string.insignia_account_have_how))
        OutlinedButton(onClick = { uriHandler.openUri("https://insignia.live/login") }) { Text(stringResource(R.string.insignia_account_open_login)) }
    }
    OnboardingCard(stringResource(R.string.insignia_account_new)) {
        Text(stringResource(R.string.insignia_account_new_how))
        OutlinedButton(onClick = { uriHandler.openUri("https://insignia.live") }) { Text(stringResource(R.string.insignia_account_open_site)) }
    }
    // Enabled once the dashboard is installed and the connection is set.
    Button(onClick = launchDashboard, enabled = s.dashboard && s.network) {
        Text(stringResource(R.string.insignia_account_start))
    }
    // This note appears exactly when the button above is disabled.
    if (!s.dashboard || !s.network) {
        OnboardingNote(stringResource(R.string.insignia_account_needs))
    }
}

@Composable
fun ColumnScope.ReadyStep(s: InsigniaStatus) {
    // Unlike firstStep, this check does not include s.registered. READY can also be reached
    // through next with parts missing, which shows the not-ready text.
    val ready = s.network && s.dashboard && s.accounts.isNotEmpty()
    OnboardingLead(stringResource(if (ready) R.string.insignia_ready else R.string.insignia_ready_not))
    OnboardingCard(stringResource(R.string.insignia_ready_tips)) {
        Text(stringResource(R.string.insignia_ready_tips_text))
    }
}

/** Shows whether one part is done, with a check mark when it is. */
@Composable
fun StepState(done: Boolean, doneText: String, todoText: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (done) {
            Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        }
        Text(
            if (done) doneText else todoText,
            style = MaterialTheme.typography.titleSmall,
            color = if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Progress or failure of a copy or download. */
@Composable
fun JobBlock(job: WizardJob) {
    val context = LocalContext.current
    // An error takes precedence over progress, and a job that finished without an error renders
    // nothing.
    when {
        job.error != null -> Text(
            stringResource(R.string.insignia_job_failed, job.error),
            color = MaterialTheme.colorScheme.error,
        )
        // When the job has no label, the bytes done so far are shown instead, formatted for the
        // device locale.
        !job.finished -> ProgressBlock(
            job.done.fractionOf(job.total),
            job.what.ifEmpty { Formatter.formatShortFileSize(context, job.done) },
        )
    }
}
