package com.renrivio.haku_x.ui.library

import com.renrivio.haku_x.data.Game

/** SAM wrapper around `LibraryViewModel::askConvert` (a member reference). */
private class AskConvertAction(private val receiver: LibraryViewModel) : (Game) -> Unit { override operator fun invoke(game: Game) = receiver.askConvert(game) }
