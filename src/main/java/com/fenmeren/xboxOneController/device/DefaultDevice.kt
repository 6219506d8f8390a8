/*
 * A Device whose name is the manual-add label and whose ip is empty.
 */
package com.fenmeren.xboxOneController.device

class DefaultDevice : Device(DeviceDefaults.manualAddLabel, DeviceDefaults.emptyValue)
