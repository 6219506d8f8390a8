/*
 * Runs one attempt to reach a console over its UDP control channel and, when it succeeds, opens
 * the nano stream. connectDevice hands off to tryConnect. tryConnect builds a fresh results
 * channel and an XboxController whose listener fills it, then sends a discovery request. With no
 * usable saved credentials it pairs through ECDH and stores the result; otherwise it reuses them,
 * waking a silent console through the actions handler. It then requests the nano channel and binds
 * a NanoUdpSocket to the port the console names. await and requestPowerOn both take from the
 * shared results channel, so each answer reaches one waiter; stopConnecting closes it, ending any
 * wait with null.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox

import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.adapters.cast.xbox.actions.XboxActionsCallback
import com.fenmeren.xboxOneController.adapters.cast.xbox.actions.XboxActionsHandler
import com.fenmeren.xboxOneController.adapters.cast.xbox.actions.XboxPacketBuilder
import com.fenmeren.xboxOneController.adapters.cast.xbox.connection.NanoUdpSocket
import com.fenmeren.xboxOneController.adapters.cast.xbox.connection.PacketResult
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.ControlLayout
import com.fenmeren.xboxOneController.adapters.cast.xbox.protocol.XboxCredentials
import com.fenmeren.xboxOneController.adapters.cast.xbox.protocol.XboxMessage
import com.fenmeren.xboxOneController.connection.XboxController
import com.fenmeren.xboxOneController.search.ConnectError
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Connects the adapter to a console: finds it, pairs on a first connect (or wakes a known console that
 * sleeps), opens the nano channel and then the nano UDP stream.
 */
class XboxConnector(private val adapter: XboxOneAdapter) : XboxActionsCallback {
    /**
     * Set only once the attempt holds credentials, loaded or just paired; the actions handler sees
     * it through XboxActionsCallback.
     */
    override var credentials: XboxCredentials? = null
        private set
    override val packetBuilder = XboxPacketBuilder()
    override var controller: XboxController? = null
        private set
    private val actions = XboxActionsHandler(this)
    /**
     * Replaced by a new channel on every attempt, because a closed channel cannot be reopened;
     * UNLIMITED, so the listener's trySend does not drop answers.
     */
    private var results = Channel<PacketResult>(Channel.UNLIMITED)
    private var nanoSocket: NanoUdpSocket? = null
    private var layout: ControlLayout? = null

    /** Null once connected, or once the console asked the user to allow this phone. */
    suspend fun connectDevice(ip: String, name: String): ConnectError? =
        tryConnect(ip, name).also { if (it != null) resetConnection() }

    private suspend fun tryConnect(ip: String, name: String): ConnectError? {
        // Clears the previous attempt first, so its controller and socket stop before the new
        // channel exists.
        resetConnection()
        val received = Channel<PacketResult>(Channel.UNLIMITED).also { results = it }
        // The callback captures the local `received`, so this controller only ever feeds this
        // attempt's channel, even after `results` is replaced.
        val control = XboxController(ip) { received.trySend(it) }.also { controller = it }
        // listen blocks on the socket, hence the IO dispatcher; it ends when close makes receive
        // throw.
        adapter.coroutineScope.launch(Dispatchers.IO) { control.listen() }
        var credentials = XboxDeviceStore.loadXboxCredentials(name, ip)
        log("Looking for the console...")
        control.sendPacket(XboxMessage(null, "discovery.request").buildPacket()!!)
        // Awaited even with saved credentials: no answer is how a sleeping console is recognised
        // below.
        val presence = await("discovery.response", DISCOVERY_MILLIS)
        // An empty instance marks expired credentials, so they are paired again just like missing
        // ones.
        if (credentials == null || credentials.isEmpty()) {
            presence ?: return failure("No console answered at $ip")
            XboxDeviceStore.setLastIdentifiedIp(ip)
            log("Pairing...")
            // A P-256 pair agrees with the console's X.509 key; the SHA-256 of the raw shared
            // secret gives the 32-byte secret used for HMAC signing.
            val appKeys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val consoleKey = Base64.getDecoder().decode(presence.getString("public_key"))
            val agreement = KeyAgreement.getInstance("ECDH").apply {
                init(appKeys.private)
                doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(consoleKey)), true)
            }
            val secret = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret())
            // refresh makes the sequence at least the current time in milliseconds, above the
            // numbers from earlier sessions.
            val paired = XboxCredentials(secret, consoleKey, presence.getString("liveid")).apply { refresh() }
            val request = XboxMessage(null, "connect.request").apply { put("public_key", appKeys.public.encoded) }
            control.sendPacket(request.sign(paired)!!)
            val answer = await("connect.response", ANSWER_MILLIS) ?: return failure("The console did not answer")
            // Status 0 stores the pairing. Status 1 means the console asks the user to allow this
            // phone: it resets, reports it and returns null, so connectDevice does not reset
            // again. Anything else, including a missing status read as -1, fails with the
            // console's reason.
            when (answer.optInt("status", -1)) {
                0 -> storeCredentials(paired, presence.getLong("cert_expiry"), name, ip)
                1 -> {
                    resetConnection()
                    withContext(Dispatchers.Main) { adapter.notifyConnectionError(1, answer.optString("reason"), null) }
                    return null
                }
                else -> return failure(answer.optString("reason"))
            }
            // The local now holds the new pairing, so the shared steps below use it.
            credentials = paired
        } else {
            // Only a console that missed discovery is woken; a null from turnOldDeviceOn ends the
            // attempt.
            if (presence == null) actions.turnOldDeviceOn(credentials) ?: return failure("The console did not wake up")
            XboxDeviceStore.setLastIdentifiedIp(ip)
        }
        // Published before openNanoChannel, which works through this callback.
        this.credentials = credentials
        log("Opening the stream...")
        // A non-null result is the handler's own error, returned as is.
        actions.openNanoChannel()?.let { return it }
        val channel = await("channel.response", ANSWER_MILLIS) ?: return failure("The console did not open the stream")
        if (channel.optInt("status", -1) != 0) return failure(channel.optString("reason"))
        val socket = NanoUdpSocket(adapter.coroutineScope).apply { bind(ip, channel.getInt("port")) }
        nanoSocket = socket
        // getInt and getLong throw JSONException when the answer lacks a field.
        layout = ControlLayout(channel.getInt("connection_id"), channel.getLong("frame_counter"), channel.getInt("sequence_id"))
        adapter.coroutineScope.launch(Dispatchers.IO) { socket.listenPersistently(SOCKET_TIMEOUT_MILLIS, MAX_DATAGRAM) }
        adapter.notifyConnected()
        return null
    }

    /**
     * Only reached for status 0, with credentials built from all three values, so the !! hold.
     */
    private fun storeCredentials(credentials: XboxCredentials, expiry: Long, name: String, ip: String) {
        App.sharedPrefs.putObject("xbox_secret", credentials.secret!!)
        App.sharedPrefs.putObject("xbox_public_key", credentials.publicKey!!)
        App.sharedPrefs.putString("xbox_live_id", credentials.liveId!!)
        App.sharedPrefs.putString("xbox_last_device_name", name)
        App.sharedPrefs.putString("xbox_last_device_ip", ip)
        App.sharedPrefs.putLong("xbox_cert_exp_date", expiry)
    }

    /** The console's next answer of this type (or its error), or null on timeout or stop. */
    private suspend fun await(type: String, millis: Long): JSONObject? = withTimeoutOrNull(millis) {
        // Consumes the channel: answers of other types are discarded, not kept for later waits.
        // Closing the channel ends the loop with null.
        for (result in results) {
            val kind = result.json?.optString("type")
            // An "error" message ends every wait, so callers read status and reason from it.
            if (kind == type || kind == "error") return@withTimeoutOrNull result.json
        }
        null
    }

    private fun failure(message: String) = ConnectError(Exception(message))

    /**
     * Takes the next datagram of any type; null on timeout, on close, or for a result without data
     * such as a send error.
     */
    override suspend fun requestPowerOn(delayMillis: Int): ByteArray? =
        withTimeoutOrNull(delayMillis.toLong()) { results.receiveCatching().getOrNull()?.data }

    override fun log(message: String) = adapter.updateConnectionStatus(message)

    override fun isStopped() = adapter.isStopRequested

    /** The stream's screen is ready: show the controls in its stream area. */
    fun notifyReady() {
        val parent = adapter.getViewGroup() ?: return
        nanoSocket?.showControls(parent, layout)
    }

    /** The stream's screen stopped: close the stream and disconnect. */
    fun notifyStopped() {
        // Nothing to tear down before the stream socket exists.
        if (nanoSocket == null) return
        resetConnection()
        adapter.handleDisconnect()
    }

    /** Ends the attempt under way: whatever it waits for ends now. */
    fun stopConnecting() {
        // Closing results wakes every pending await; closing the controller makes listen return.
        results.close()
        controller?.close()
    }

    fun resetConnection() {
        stopConnecting()
        controller = null
        nanoSocket?.reset()
        nanoSocket = null
        layout = null
        actions.resetConnecting()
    }

    companion object {
        const val DISCOVERY_MILLIS = 1500L
        const val ANSWER_MILLIS = 3000L
        const val SOCKET_TIMEOUT_MILLIS = 500
        const val MAX_DATAGRAM = 2048
    }
}
