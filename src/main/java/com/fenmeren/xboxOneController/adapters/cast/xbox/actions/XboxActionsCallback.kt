/*
 * Declares what XboxActionsHandler needs from its owner. It supplies the current credentials,
 * packet builder and controller, each of which may be null, plus a power-on request, logging and a
 * stop check.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox.actions

import com.fenmeren.xboxOneController.adapters.cast.xbox.protocol.XboxCredentials
import com.fenmeren.xboxOneController.connection.XboxController

interface XboxActionsCallback {
    val credentials: XboxCredentials?
    val packetBuilder: XboxPacketBuilder?
    val controller: XboxController?

    suspend fun requestPowerOn(delayMillis: Int): ByteArray?
    fun log(message: String)
    fun isStopped(): Boolean
}
