/*
 * Carries out Xbox actions through an XboxActionsCallback. It builds packets with the callback's
 * packet builder and sends them through the callback's controller, switching to Dispatchers.IO.
 * openNanoChannel sends one signed channel request. turnOldDeviceOn sends a power-on packet and
 * asks the callback for a reply, repeating until one arrives, the callback reports stopped, or
 * attempts run out. The connecting flag is shared across calls and is cleared by resetConnecting
 * and at the start of each turnOldDeviceOn.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox.actions

import com.fenmeren.xboxOneController.adapters.cast.xbox.protocol.XboxCredentials
import com.fenmeren.xboxOneController.connection.XboxController
import com.fenmeren.xboxOneController.search.ConnectError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class XboxActionsHandler(
    private val callback: XboxActionsCallback
) {
    /**
     * This flag is set once a power-on reply is claimed, and a reply received while it is already
     * true does not end the retry loop.
     */
    private var connecting = false
    private val delay = 1000

    suspend fun openNanoChannel(): ConnectError? = withContext(Dispatchers.IO) {
        println("try to open nano channel")
        val credentials = getCredentials()
        val packetBuilder = getPacketBuilder()
        // Missing credentials, a missing builder or a null packet all give a ConnectError. A null
        // result only means the packet was handed to sendPacket.
        val packet = credentials?.let { packetBuilder?.buildNanoChannelRequest(it) }
            ?: return@withContext ConnectError(Exception("Failed to open the nano channel"))
        sendPacket(packet)
        println("nano channel open request sent!")
        return@withContext null
    }

    fun getCredentials(): XboxCredentials? = callback.credentials

    fun getPacketBuilder(): XboxPacketBuilder? = callback.packetBuilder

    fun resetConnecting() {
        connecting = false
    }

    internal suspend fun sendPacket(packet: ByteArray?) {
        withContext(Dispatchers.IO) {
            // A null packet is dropped silently, and a null controller on the next line also sends
            // nothing.
            packet ?: return@withContext
            resolveController()?.sendPacket(packet)
        }
    }

    internal suspend fun sendTurnConsoleOnRequest(packet: ByteArray): ByteArray? =
        withContext(Dispatchers.IO) {
            resolveController()?.sendPacket(packet)
            // The delay of 1000 is handed to the callback as its power-on wait.
            return@withContext callback.requestPowerOn(delay)
        }

    suspend fun turnOldDeviceOn(credentials: XboxCredentials): ByteArray? =
        withContext(Dispatchers.IO) {
            val packetBuilder = getPacketBuilder()
            // The !! throws if the credentials have no liveId; a null builder gives a null packet
            // and ends below.
            val turnOnPacket = packetBuilder?.buildPowerOnRequest(credentials.liveId!!)
            connecting = false
            callback.log("Sleep. Awaking...")
            if (turnOnPacket == null) {
                return@withContext null
            }
            val maxPowerOnAttempts = 30
            var response: ByteArray?
            var attempts = 0
            do {
                response = sendTurnConsoleOnRequest(turnOnPacket)
                if (response != null && !connecting) {
                    connecting = true
                    callback.log("Awake. Connecting...")
                    break
                }
                println("xbox console not turning on.")
                if (callback.isStopped()) {
                    return@withContext null
                }
                attempts++
            } while (attempts <= maxPowerOnAttempts)
            if (attempts > maxPowerOnAttempts) {
                return@withContext null
            }
            return@withContext response
        }

    private fun resolveController(): XboxController? = callback.controller
}
