/*
 * Keeps a Compose state holding connected input devices current by re-reading the whole list from
 * Controllers.connected() on every add, remove or change callback, ignoring which deviceId fired.
 */
package com.renrivio.haku_x.ui.controllers

import android.hardware.input.InputManager
import android.view.InputDevice

import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.data.Controllers

class ControllerDeviceListener(private val devices: MutableState<List<InputDevice>>) : InputManager.InputDeviceListener {
    override fun onInputDeviceAdded(deviceId: Int) {
        devices.value = Controllers.connected()
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        devices.value = Controllers.connected()
    }

    override fun onInputDeviceChanged(deviceId: Int) {
        devices.value = Controllers.connected()
    }
}
