/*
 * Sends control messages to a console over UDP and passes each reply, parsed or not, to onResult.
 * listen runs on its own thread until close.
 */
package com.fenmeren.xboxOneController.connection

import com.fenmeren.xboxOneController.adapters.cast.xbox.connection.PacketResult
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONException
import org.json.JSONObject

/**
 * The console's control channel: UDP to its port 5050. What the console sends back is handed to
 * onResult by listen.
 */
class XboxController(private val ip: String, private val onResult: (PacketResult) -> Unit) {
    private val socket = DatagramSocket()

    /**
     * A failed send is reported to onResult as an error result as well as returning false.
     */
    fun sendPacket(bytes: ByteArray): Boolean = try {
        socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(ip), PORT))
        true
    } catch (e: IOException) {
        onResult(PacketResult(error = e))
        false
    }

    /** Receives until close. */
    fun listen() {
        // One buffer is reused; copyOf(packet.length) gives each result its own bytes.
        val buffer = ByteArray(4096)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: IOException) {
                // close makes receive throw, which is how listen ends.
                return
            }
            val data = buffer.copyOf(packet.length)
            // Datagrams that are not JSON still reach onResult, with json null.
            val json = try { JSONObject(String(data)) } catch (e: JSONException) { null }
            onResult(PacketResult(json, data))
        }
    }

    fun close() = socket.close()

    companion object {
        const val PORT = 5050
    }
}
