package com.renrivio.haku_x.advanced

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun saveRenderUpdate(
    useGlobal: Boolean,
    game: String?,
    store: ShaderStore,
    mode: MutableState<RenderUpdate.Mode>,
    strength: MutableFloatState,
    budget: MutableState<Int?>,
    subpixel: MutableState<Boolean?>,
    cubic: MutableState<Boolean?>,
) {
    // With the global option, a game's own render settings are cleared instead of saved; a null
    // game always saves.
    if (useGlobal && game != null) store.resetRender(game)
    else {
        // Any mode other than OFF installs the render update before its selection is saved.
        if (mode.value != RenderUpdate.Mode.OFF) store.installRenderUpdate(true)
        store.saveRender(game, RenderUpdate.selection(
            mode.value, strength.floatValue, budget.value, subpixel.value, cubic.value))
    }
}
