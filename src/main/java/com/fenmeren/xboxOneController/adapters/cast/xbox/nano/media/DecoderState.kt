package com.fenmeren.xboxOneController.adapters.cast.xbox.nano.media

/**
 * Turns the video channel's datagrams into frames: after the 12-byte header (frame number in bytes 0-3,
 * little-endian; channel id in byte 11) each datagram carries one frame. Keeps the newest frame.
 */
class DecoderState {
    var frameCount = 0
        private set
    var frameNumber = -1L
        private set
    var frame: ByteArray? = null
        private set

    infix fun decode(pkt: ByteArray) {
        if (pkt.size < HEADER) return
        val number = (0 until 4).fold(0L) { acc, i -> acc or ((pkt[i].toLong() and 0xFF) shl (8 * i)) }
        frameCount++
        // a late datagram does not replace a newer frame
        if (number > frameNumber) {
            frameNumber = number
            frame = pkt.copyOfRange(HEADER, pkt.size)
        }
    }

    companion object {
        const val HEADER = 12
    }
}
