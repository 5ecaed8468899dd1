/*
 * Builds first-run and wizard pages from four pieces: a page, its lead paragraph, titled cards and
 * small notes. A page stacks its title and the caller's content in one scrolling column, 16 dp
 * apart. Cards nest their own column with tighter 8 dp spacing. All text styles come from the
 * current MaterialTheme.
 */
package com.renrivio.haku_x.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A full page of a first-run or wizard flow: a large title over scrolling content. */
@Composable
fun OnboardingPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        // The insets are applied before the scroll, so the scrolling area stays clear of system
        // bars and cutouts; the 24 dp padding comes after it and scrolls along with the content.
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(title, style = MaterialTheme.typography.headlineMedium)
            // Caller content runs in this Column's scope, so its children share the 16 dp spacing
            // below the title.
            content()
        }
    }
}

/** The opening paragraph of a page or step. */
@Composable
fun OnboardingLead(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge)
}

/** One titled block of a page. */
@Composable
fun OnboardingCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** A side remark in small print. */
@Composable
fun OnboardingNote(text: String) {
    // The theme's muted text colour keeps notes less prominent than lead text.
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
