/*
 * Unregisters the given ControllerDeviceListener from its InputManager when the owning Compose
 * effect is disposed, stopping further device-list updates.
 */
package com.renrivio.haku_x.ui.controllers

import android.hardware.input.InputManager

import androidx.compose.runtime.DisposableEffectResult

class DeviceListenerDisposable(private val manager: InputManager, private val listener: ControllerDeviceListener) : DisposableEffectResult {
    override fun dispose() {
        manager.unregisterInputDeviceListener(listener)
    }
}
