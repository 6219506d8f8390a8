// Stand-in for an Xbox One console (a device, not rebuilt here): a small program that speaks the app's side
// of the protocol over UDP at a loopback address. It answers discovery, pairs (ECDH on its key pair, then
// HMAC-SHA256-signed requests with rising sequence numbers), can sleep until a power-on with its live id,
// can ask the user to allow a phone (status 1) once, opens the nano channel, streams a few video (channel
// 0x00) and audio (0x01, PCM) datagrams, and prints each controller input frame that it receives.
// Run: see README.md. Type "sleep" on its input to put it to sleep.
package stubs.console

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONObject

class ConsoleStandIn(
    private val address: String,
    @Volatile private var asleep: Boolean = false,
    @Volatile private var askApproval: Boolean = false,
    private val print: (String) -> Unit = ::println
) : Closeable {
    val name = "Xbox One stand-in"
    /**
     * A new random live id is made on each start, unlike a real console, whose live id stays the
     * same.
     */
    val liveId = "FD%014X".format(Random.nextLong(1L shl 52))
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private class Phone(val secret: ByteArray, var lastSequence: Long)
    private val phones = mutableListOf<Phone>()
    private val control = bound(5050)
    private var nano: DatagramSocket? = null
    private var connectionId = 0

    fun start() = apply { thread(isDaemon = true) { serve(control, ::answer) } }

    fun sleep() {
        asleep = true
        print("asleep")
    }

    override fun close() {
        control.close()
        nano?.close()
    }

    private fun bound(port: Int) = DatagramSocket(null as SocketAddress?).apply {
        reuseAddress = true
        bind(InetSocketAddress(address, port))
    }

    private fun serve(socket: DatagramSocket, handle: (ByteArray, SocketAddress) -> Unit) {
        val buffer = ByteArray(4096)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
                handle(buffer.copyOf(packet.length), packet.socketAddress)
            } catch (e: Exception) {
                if (!socket.isClosed) print("bad datagram: $e")
            }
        }
    }

    private fun reply(to: SocketAddress, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        control.send(DatagramPacket(bytes, bytes.size, to))
    }

    private fun presence() = JSONObject().put("type", "discovery.response").put("name", name).put("liveid", liveId)
        .put("public_key", Base64.getEncoder().encodeToString(keys.public.encoded))
        .put("cert_expiry", System.currentTimeMillis() + 24 * 3600 * 1000L)

    private fun refuse(to: SocketAddress, reason: String) {
        print("refused: $reason")
        reply(to, JSONObject().put("type", "error").put("status", 2).put("reason", reason))
    }

    private fun answer(data: ByteArray, from: SocketAddress) {
        val message = JSONObject(String(data))
        val type = message.optString("type")
        if (asleep) {
            if (type == "simple.poweron" && message.optString("liveid") == liveId) {
                asleep = false
                print("woke on a power-on")
                reply(from, presence())
            }
            return
        }
        when {
            type == "discovery.request" -> reply(from, presence())
            message.has("signed") -> signed(message, from)
        }
    }

    private fun hmac(secret: ByteArray, text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun signed(message: JSONObject, from: SocketAddress) {
        val text = message.getString("signed")
        val body = JSONObject(text)
        val mac = Base64.getDecoder().decode(message.getString("hmac"))
        val phone = if (body.optString("type") == "connect.request") {
            val agreement = KeyAgreement.getInstance("ECDH").apply {
                init(keys.private)
                val key = Base64.getDecoder().decode(body.getString("public_key"))
                doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(key)), true)
            }
            Phone(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), 0)
        } else {
            phones.firstOrNull { MessageDigest.isEqual(hmac(it.secret, text), mac) }
        }
        if (phone == null || !MessageDigest.isEqual(hmac(phone.secret, text), mac)) return refuse(from, "bad signature")
        val sequence = body.getLong("seq")
        if (sequence <= phone.lastSequence) return refuse(from, "replayed sequence $sequence")
        phone.lastSequence = sequence
        when (body.optString("type")) {
            "connect.request" -> pair(phone, from)
            "message.start_channel_request" -> openChannel(body, from)
        }
    }

    private fun pair(phone: Phone, from: SocketAddress) {
        val response = JSONObject().put("type", "connect.response")
        if (askApproval) {
            // the user is asked on the console, and allows the phone for its next try
            askApproval = false
            print("asked the user to allow a phone")
            return reply(from, response.put("status", 1).put("reason", "Allow this phone on the console"))
        }
        phones += phone
        print("paired a phone")
        reply(from, response.put("status", 0))
    }

    private fun openChannel(body: JSONObject, from: SocketAddress) {
        val service = Base64.getDecoder().decode(body.getString("service")).joinToString("") { "%02X".format(it) }
        if (service != NANO_SERVICE) return refuse(from, "unknown service $service")
        nano?.close()
        val socket = bound(0).also { nano = it }
        connectionId = Random.nextInt(1, 0x7FFF)
        print("nano channel open on port ${socket.localPort}, connection $connectionId")
        reply(from, JSONObject().put("type", "channel.response").put("status", 0).put("port", socket.localPort)
            .put("connection_id", connectionId).put("frame_counter", Random.nextInt(1000)).put("sequence_id", 1))
        thread(isDaemon = true) { serve(socket) { frame, _ -> print(decode(frame)) } }
        val phone = InetSocketAddress((from as InetSocketAddress).address, socket.localPort)
        thread(isDaemon = true) { stream(socket, phone) }
    }

    private fun stream(socket: DatagramSocket, to: SocketAddress) {
        Thread.sleep(300)
        for (n in 0 until STREAM_PACKETS) {
            // The payloads are made up: each video datagram carries only its number and each audio
            // datagram a 440 Hz tone, unlike a real console, which streams the picture and sound
            // it is playing.
            val video = ByteArray(12 + 64) { if (it >= 12) n.toByte() else 0 }
            for (i in 0 until 4) video[i] = (n shr (8 * i)).toByte()
            val audio = ByteArray(12 + 960)
            audio[11] = 1
            for (s in 0 until 480) {
                val sample = (8000 * sin(2 * Math.PI * 440 * (n * 480 + s) / 48000)).toInt()
                audio[12 + 2 * s] = sample.toByte()
                audio[13 + 2 * s] = (sample shr 8).toByte()
            }
            if (socket.isClosed) return
            socket.send(DatagramPacket(video, video.size, to))
            socket.send(DatagramPacket(audio, audio.size, to))
            Thread.sleep(10)
        }
        print("sent $STREAM_PACKETS video and $STREAM_PACKETS audio datagrams")
    }

    /** A 76-byte input frame: connection id at 8, frame counter at 24, the 31-byte trailer at 44. */
    private fun decode(frame: ByteArray): String {
        fun short(at: Int) = ((frame[at].toInt() and 0xFF) or (frame[at + 1].toInt() shl 8)).toShort().toInt()
        if (frame.size != 76 || short(8) != connectionId) return "dropped a frame of ${frame.size} bytes"
        val counter = (0 until 4).sumOf { (frame[24 + it].toLong() and 0xFF) shl (8 * it) }
        val controls = BUTTONS.mapNotNull { (index, label) ->
            val value = frame[44 + index].toInt() and 0xFF
            if (value != 0) "$label=$value" else null
        } + listOf("LS" to 18, "RS" to 22).mapNotNull { (label, at) ->
            val x = short(44 + at)
            val y = short(44 + at + 2)
            if (x != 0 || y != 0) "$label=($x,$y)" else null
        }
        return "input frame $counter: " + controls.ifEmpty { listOf("idle") }.joinToString(" ")
    }

    companion object {
        const val NANO_SERVICE = "B6A117D8F5E245D7862E8FD8E3156476"
        const val STREAM_PACKETS = 30
        val BUTTONS = listOf(0 to "Up", 1 to "Down", 2 to "Left", 3 to "Right", 4 to "Menu", 5 to "View",
            6 to "LS-click", 7 to "RS-click", 8 to "LB", 9 to "RB", 10 to "Guide", 12 to "A", 13 to "B", 14 to "X",
            15 to "Y", 16 to "LT", 17 to "RT")
    }
}

/** Arguments: the loopback address to answer at, then --asleep and/or --ask-approval. */
fun main(args: Array<String>) {
    val console = ConsoleStandIn(args.firstOrNull() ?: "127.0.0.2", "--asleep" in args, "--ask-approval" in args).start()
    println("console stand-in '${console.name}' (live id ${console.liveId}) at ${args.firstOrNull() ?: "127.0.0.2"}:5050")
    generateSequence(::readLine).forEach { if (it.trim() == "sleep") console.sleep() }
    Thread.currentThread().join() // input closed: go on answering
}
