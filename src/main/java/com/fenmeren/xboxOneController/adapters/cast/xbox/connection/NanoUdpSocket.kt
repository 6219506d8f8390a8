/*
 * Receives UDP datagrams on a local port, copies each one out and routes it by the channel id in
 * byte 11 into one of two bounded channels. Two IO coroutines drain those channels into the video
 * decoder and the audio buffer. receiveWithTimeout, consume and reset share the receivePacket and
 * receiveData fields. bind must run before listenPersistently or send, since both dereference
 * socket with !!. reset closes the socket, and the listen loop then exits on its next check.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox.connection

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.ControlLayout
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.DebugLog
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.media.DecoderState
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.media.audio.CoroutineSender
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.media.audio.StreamBuffer
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.renderers.CoroutineSocket
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.renderers.XboxControlsView
import com.fenmeren.xboxOneController.optionsmenu.OptionsMenuItems
import com.fenmeren.xboxOneController.utils.WindowUtils
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * UDP socket for the nano stream: receives packets, routes them by channel id
 * to the video decoder or the audio buffer, and sends payloads to the remote host.
 */
class NanoUdpSocket (private val coroutineScope: CoroutineScope)
    : CoroutineSender, CoroutineSocket {

    var socket: DatagramSocket? = null
        private set
    var remoteAddress: String? = ""
        private set
    /**
     * -1 marks "no remote", which makes send return without sending.
     */
    var remotePort = -1
        private set
    private var receivePacket: DatagramPacket? = null
    private var receiveData: ByteArray? = null

    // byte 11 of a packet holds its channel id
    private val videoChannelId: Byte = 0x00
    private val audioChannelId: Byte = 0x01

    /**
     * Capacity 10: once 10 packets are waiting, send suspends, so a slow consumer stalls the whole
     * receive loop rather than dropping packets.
     */
    private val videoChannel = Channel<ByteArray>(10)
    private val audioChannel = Channel<ByteArray>(10)

    private val audioSink = StreamBuffer(parent = this)
    private val videoSink = DecoderState()

    private fun addControlView (root: ViewGroup,
                                connectionId: Int,
                                frameCounter: Long,
                                sequenceId: Int) {
        // Double-taps on the overlay go through this detector to ControlGestureListener, which
        // hides every child tagged with XboxControlsView.version.
        val gest = GestureDetector(
            root.context, ControlGestureListener(root)
        )
        val controlsView = XboxControlsView(root.context)
        controlsView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        controlsView.setup(connectionId, frameCounter, sequenceId, coroutineScope, this)
        // This tag is how ControlGestureListener finds the overlay among the parent's children.
        controlsView.tag = XboxControlsView.version
        controlsView.setOnTouchListener(GestureTouchListener(gest))
        // Index 0 places the overlay first among the children, so later siblings draw over it.
        root.addView(controlsView, 0)
        // The overlay is added hidden.
        controlsView.visibility = View.INVISIBLE
    }

    private fun runAudioChannelConcurrently() {
        coroutineScope.launch (Dispatchers.IO) {
            while (!audioChannel.isClosedForReceive) {
                val pkt = audioChannel.receive()
                DebugLog.setAudioReceived(true)
                audioSink enqueue pkt
            }
        }
    }

    private fun runVideoChannelConcurrently() {
        coroutineScope.launch (Dispatchers.IO) {
            while (!videoChannel.isClosedForReceive) {
                val pkt = videoChannel.receive()
                DebugLog.setVideoReceived(true)
                videoSink decode pkt
            }
        }
    }

    // Copies the received bytes out of the last packet and clears it; null when nothing arrived.
    private fun consume(): ByteArray? {
        // receiveWithTimeout sets receivePacket just before this runs, but reset may clear it meanwhile.
        val packet = receivePacket ?: return null

        // A receive that timed out or failed leaves the packet without an address, so that case
        // returns null and nothing is dispatched.
        return if (packet.address != null) {
            val data = packet.data
            // Only packet.length bytes are kept; a 200-byte datagram read into a 1500-byte buffer
            // yields a 200-byte array.
            receiveData = WindowUtils.subArray(
                data, 0, packet.length
            )
            receivePacket = null
            receiveData
        } else {
            receiveData = null
            receivePacket = null
            null
        }
    }

    override suspend fun send(pay: ByteArray) {
        withContext(Dispatchers.IO) {
            try {
                // Returns early once the socket is closed or after reset has set remotePort to -1.
                if (socket!!.isClosed or (remotePort == -1)) {
                    return@withContext
                }

                val dp = DatagramPacket(
                    pay, 0, pay.size,
                    InetAddress.getByName(remoteAddress), remotePort
                )
                socket!!.send(dp)
            } catch (e: IOException) {
                println("network is unreachable!")
            }
        }
    }

    fun bind (host: String?, port: Int) {
        remotePort = port
        remoteAddress = host
        // The socket is created unbound so that reuseAddress can be set before bind, which only
        // takes effect in that order.
        socket = DatagramSocket(null as SocketAddress?)
        socket!!.reuseAddress = true
        // Binds the wildcard local address on the same port number as the remote port.
        socket!!.bind(InetSocketAddress(null as InetAddress?, port))
    }

    suspend fun listenPersistently(timeout: Int, maxBytes: Int) {
        // Both consumers start before the first receive, so a full channel can be drained.
        runVideoChannelConcurrently()
        runAudioChannelConcurrently()
        while (true) {
            // This check is the only exit: it runs once per iteration, so after reset the loop
            // ends on the following pass.
            if (socket!!.isBound.not() || socket!!.isClosed) break
            receiveWithTimeout(timeout, maxBytes)
            // consume must run right after receiveWithTimeout, because it reads the receivePacket
            // that this call stored.
            onNewDataStripped(consume())
        }
    }

    private suspend fun receiveWithTimeout (
        timeout: Int, maxBytes: Int
    ) = withContext(Dispatchers.IO) {
        // A new buffer of maxBytes is allocated for every receive, so arrays already sent to the
        // channels are never overwritten.
        val data = ByteArray(maxBytes).apply {
            receiveData = this
        }
        val packet = DatagramPacket(data, data.size).apply {
            receivePacket = this
        }
        socket!!.run {
            try {
                // soTimeout is in milliseconds; a timeout is only printed, and the returned packet
                // then has no address.
                soTimeout = timeout
                receive(packet)
            } catch (e: SocketTimeoutException) {
                println(e)
            } catch (e: SocketException) {
                println(e)
            }
        }
        packet
    }

    private suspend fun onNewDataStripped (data: ByteArray?) {
        // At least 12 bytes are needed for index 11 to exist; packets with any other channel id
        // are dropped.
        if (data != null && data.size > 11) {
            if (data[11] == videoChannelId) {
                videoChannel.send(data)
            } else if (data[11] == audioChannelId) {
                audioChannel.send(data)
            }
        }
    }

    fun showControls (
        controlsParentView: ViewGroup,
        layout: ControlLayout?
    ) {
        // Audio playback starts only when the allow_audio_stream option is on; video needs no such
        // option.
        if (OptionsMenuItems.getBoolOption("allow_audio_stream")) {
            audioSink.startPlayback()
        }
        val hasEnabledControls = OptionsMenuItems.getBoolOption("allow_controls")
        // The overlay is added only when a layout is given and the allow_controls option is on.
        if (layout != null && hasEnabledControls) addControlView(
            controlsParentView,
            layout.connectionId,
            layout.frameCounter,
            layout.sequenceId
        )
    }

    fun reset() {
        try {
            // Each close step has its own try, so a failing disconnect does not prevent close.
            socket?.disconnect()
        } catch (e: Exception) {
            println(e)
        }
        try {
            socket?.close()
        } catch (e: Exception) {
            println(e)
        }
        // Clearing receivePacket makes a consume still in progress return null instead of reading
        // a stale packet.
        receivePacket = null
        receiveData = null
        remoteAddress = null
        remotePort = -1
    }

    override fun getCoroutineScope(): CoroutineScope? {
        return coroutineScope
    }

    /**
     * Hides the controls overlay when the parent view is double-tapped.
     */
    class ControlGestureListener (private val parentView: ViewGroup) :
        GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent?): Boolean {
            for (child in parentView.children) {
                if (child.tag ==
                    XboxControlsView.version)
                    child.visibility = View.GONE
            }
            return super.onDoubleTap(e)
        }
    }

    private class GestureTouchListener
        constructor(private val detector: GestureDetector)
        : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            detector.onTouchEvent(event)
            // Returning true consumes every event, so the view keeps receiving the rest of each
            // gesture and the detector can recognise double-taps.
            return true
        }
    }
}
