/*
 * Pairs an AdapterEvents instance with a Device, compared and copied by value.
 */
package com.fenmeren.xboxOneController.devicelist

import com.fenmeren.xboxOneController.connection.adapter.AdapterEvents
import com.fenmeren.xboxOneController.device.Device

data class SmartDeviceItem(
        val adapter: AdapterEvents,
        val device: Device)
