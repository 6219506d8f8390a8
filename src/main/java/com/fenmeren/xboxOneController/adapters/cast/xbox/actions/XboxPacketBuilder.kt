/*
 * Builds outgoing Xbox packets with XboxMessage. Channel requests carry fixed zero title and
 * activity ids and are signed with the given credentials. Power-on requests carry only a live id
 * and are not signed.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox.actions

import com.fenmeren.xboxOneController.adapters.cast.xbox.protocol.XboxCredentials
import com.fenmeren.xboxOneController.adapters.cast.xbox.protocol.XboxMessage

class XboxPacketBuilder {
    private fun buildChannelRequest(credentials: XboxCredentials, channelRequestId: Int, service: ByteArray): ByteArray? {
        val message = XboxMessage(null, "message.start_channel_request").apply {
            put("channel_request_id", channelRequestId)
            put("title_id", 0)
            put("service", service)
            put("activity_id", 0)
        }
        // refresh is called on the credentials before every signing, so each channel request signs
        // with the credentials' state after refresh.
        credentials.refresh()
        return message.sign(credentials)
    }

    /**
     * Builds a nano channel request.
     */
    fun buildNanoChannelRequest(credentials: XboxCredentials): ByteArray? {
        val id = byteArrayOf(
            0xB6.toByte(),
            0xA1.toByte(),
            0x17.toByte(),
            0xD8.toByte(),
            0xF5.toByte(),
            0xE2.toByte(),
            0x45.toByte(),
            0xD7.toByte(),
            0x86.toByte(),
            0x2E.toByte(),
            0x8F.toByte(),
            0xD8.toByte(),
            0xE3.toByte(),
            0x15.toByte(),
            0x64.toByte(),
            0x76.toByte()
        )
        // The nano request always uses channel request id 1 together with the sixteen-byte service
        // id above.
        return buildChannelRequest(credentials, 1, id)
    }

    fun buildPowerOnRequest(liveid: String): ByteArray? {
        val message = XboxMessage(null, "simple.poweron").apply {
            put("liveid", liveid)
        }

        // Unlike channel requests, this packet comes from buildPacket without signing, so it needs
        // only the live id and no credentials.
        return message.buildPacket()
    }
}
