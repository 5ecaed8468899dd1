package com.renrivio.haku_x.advanced

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Draws one shader browser entry as a list item that is clickable while nothing is busy,
 * with the entry's headline, supporting, leading and trailing content.
 */
private class ShaderEntryItem(
    private val items: List<ShaderCatalog.Entry>,
    private val folder: MutableState<String?>,
    private val query: MutableState<String?>,
    private val store: ShaderStore,
    private val game: String?,
    private val onSelected: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val presets: MutableState<List<String?>>,
    private val selected: MutableState<Map<String?, String?>>,
    private val own: MutableState<Map<ShaderCatalog.Shader, List<OwnShaders.Shader>>>,
    private val message: MutableState<String?>,
    private val deleting: MutableState<ShaderCatalog.Shader?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        val enabled = !busy.value
        // Not keyed on presets, selected, own or message, so a new instance of any of these keeps
        // the old action.
        val onClick = remember(folder, entry, query, store, game, onSelected) {
            ShaderEntryClickAction(
                entry, presets, folder, query, store, game,
                selected, own, onSelected, message)
        }
        // Clicking is disabled while busy is true, which blocks a second action during running
        // work.
        ListItem(
            modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
            headlineContent = { ShaderEntryHeadline(entry, store) },
            supportingContent = { ShaderEntrySupporting(entry, selected) },
            leadingContent = { ShaderEntryLeading(entry, selected) },
            trailingContent = { ShaderEntryTrailing(entry, deleting, folder, busy, store) }
        )
    }
}
