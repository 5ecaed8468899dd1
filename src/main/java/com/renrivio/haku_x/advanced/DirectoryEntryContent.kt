package com.renrivio.haku_x.advanced

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

@Composable
internal fun DirectoryEntryContent(
    entry: ShaderCatalog.Entry,
    deleting: MutableState<ShaderCatalog.Entry?>,
    folder: MutableState<String>,
    busy: MutableState<Boolean>,
    store: ShaderStore?,
) {
    // Only directory entries get this row; anything else renders nothing, so callers can pass
    // every entry.
    if (!entry.directory) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The delete button appears only at the top level, when no folder is open, so packs are
        // deleted whole rather than from inside.
        if (folder.value.isEmpty()) {
            IconButton(
                onClick = remember(deleting, entry) { { deleting.value = entry } },
                enabled = !busy.value,
            ) { DeleteIconContent(entry, store) }
        }
        Text("›")
    }
}
