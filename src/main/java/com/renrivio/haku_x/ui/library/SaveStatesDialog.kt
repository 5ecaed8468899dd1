package com.renrivio.haku_x.ui.library

import android.graphics.BitmapFactory
import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.SaveSlotInfo
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.ui.common.thumbnailShape

/** The saved states of one game, each with its thumbnail and time; picking one loads it. */
@Composable
fun SaveStatesDialog(store: SaveStateStore, onLoad: (Int) -> Unit, onDismiss: () -> Unit) {
    // Slots are read from the store once per store and kept while the dialog stays open. A state
    // saved in the meantime does not appear until store changes.
    val slots = remember(store) { store.saved().map { SaveSlotInfo.read(it, store.state(it), store.thumb(it)) } }
    // There is no confirm action. Tapping a row is the only way to load, and Cancel only calls
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.library_load_state_title)) },
        text = {
            if (slots.isEmpty()) Text(stringResource(R.string.state_none))
            else LazyColumn {
                // Slot numbers key the rows, so each remembered thumbnail stays with its slot.
                // LazyColumn throws if two rows share a key, so slot numbers must be unique.
                items(slots, key = { it.slot }) { slot ->
                    val thumb = remember(slot) {
                        // inSampleSize 4 decodes a quarter of the width and height, e.g. 640×360
                        // becomes 160×90. A missing file or a failed decode gives null, and the
                        // row then has no leading image.
                        slot.thumbnail?.let { f -> BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = 4 }) }?.asImageBitmap()
                    }
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.state_slot, slot.slot)) },
                        supportingContent = { Text(DateUtils.getRelativeTimeSpanString(slot.timestamp).toString()) },
                        leadingContent = thumb?.let { { Image(it, null, Modifier.size(64.dp, 36.dp).clip(thumbnailShape), contentScale = ContentScale.Crop) } },
                        modifier = Modifier.clickable { onLoad(slot.slot) },
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
    )
}
