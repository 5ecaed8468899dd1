/*
 * Shows a setup page where the user picks a games folder with the system folder picker, sees its
 * label, and can finish only once that folder is ready. The chosen URI lives in Compose state
 * seeded from AppPrefs, and the picker callback writes it to both prefs and state. Each state
 * change recomposes the page, which re-runs the readiness check and refreshes the label. Finishing
 * records setup as complete in prefs and then calls onDone.
 */
package com.renrivio.haku_x.ui.setup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.ui.common.OnboardingCard
import com.renrivio.haku_x.ui.common.OnboardingLead
import com.renrivio.haku_x.ui.common.OnboardingPage

@Composable
fun SetupScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one AppPrefs instance across recompositions instead of building a new one
    // each time.
    val prefs = remember { AppPrefs(context) }
    var folder by remember { mutableStateOf(prefs.gamesFolderUri) }
    // Keyed on folder, so isFolderReady runs again only when the chosen URI changes, not on every
    // recomposition.
    val ready = remember(folder) { Storage.isFolderReady(context, folder) }

    // Persists access to the picked tree and stores it as the games folder.
    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // A cancelled picker returns null, which leaves prefs and state untouched.
            Storage.persistPermission(context, uri)
            prefs.gamesFolderUri = uri
            // Setting the state recomposes the page, which updates the label and re-runs the
            // readiness check.
            folder = uri
        }
    }

    OnboardingPage(title = stringResource(R.string.setup_title)) {
        OnboardingLead(stringResource(R.string.setup_subtitle))

        OnboardingCard(title = stringResource(R.string.setup_disc_title)) {
            Text(
                stringResource(R.string.setup_disc_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // With no folder chosen, the setup_not_set text is shown.
            val current = folder?.let { Storage.folderLabel(context, it) }
                ?: stringResource(R.string.setup_not_set)
            Text(
                stringResource(R.string.setup_disc_value, current),
                style = MaterialTheme.typography.bodyMedium
            )
            // The current folder, which may be null, is passed to the picker as its starting
            // location.
            OutlinedButton(
                onClick = { pickFolder.launch(folder) },
            ) { Text(stringResource(R.string.setup_pick_disc)) }
        }

        Spacer(Modifier.height(8.dp))
        // The setup flag is written before onDone so it is stored before control returns to the
        // caller.
        Button(
            onClick = {
                prefs.setSetupComplete(true)
                onDone()
            },
            modifier = Modifier.align(Alignment.End),
            enabled = ready
        ) { Text(stringResource(R.string.setup_finish)) }
    }
}
