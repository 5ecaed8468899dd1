package com.renrivio.haku_x.ui.settings

import com.renrivio.haku_x.data.GameSetting

/**
 * A setting that can be overridden, with its title resource, selectable values, a global-value
 * lookup and a label builder.
 */
class Overridable(val setting: GameSetting, val title: Int,
                  val values: List<Any?>,
                  val global: (Any?) -> Any?,
                  val label: (Any?, Any?, Any?) -> Any?)
