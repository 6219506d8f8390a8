/*
 * Exposes the current device selection held in App.streamSession: item reads it back and setItem
 * replaces it with a new SmartDeviceItem pairing the adapter with the device.
 */
package com.fenmeren.xboxOneController.devicelist

import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.connection.adapter.AdapterEvents
import com.fenmeren.xboxOneController.device.Device

class SmartDeviceHolder {
    companion object SmartDeviceHolderCompanion {

        val item: SmartDeviceItem?
            get() {
                return App.streamSession
            }

        fun setItem(adapter: AdapterEvents, device: Device) {
            App.streamSession = SmartDeviceItem(adapter, device)
        }
    }
}
