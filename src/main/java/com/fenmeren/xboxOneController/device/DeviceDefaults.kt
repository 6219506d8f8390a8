/*
 * Shared mutable defaults, read each time a DefaultDevice is constructed.
 */
package com.fenmeren.xboxOneController.device

object DeviceDefaults {
    var manualAddLabel: String = "Click to add device manually"


    var emptyValue: String = ""
}
