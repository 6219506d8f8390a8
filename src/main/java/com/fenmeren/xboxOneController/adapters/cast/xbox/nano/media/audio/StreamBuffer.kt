/*
 * Buffers the audio channel's PCM and plays it through a streaming AudioTrack. enqueue strips the
 * header and queues the samples. startPlayback's coroutine drains the queue into the track.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox.nano.media.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.media.DecoderState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Queues the audio channel's PCM (16-bit mono, 48 kHz, after the 12-byte header) and plays it.
 */
class StreamBuffer(private val parent: CoroutineSender) {
    /**
     * Holds up to 64 chunks; when playback falls behind, the oldest are dropped so sound stays
     * close to live.
     */
    private val queue = Channel<ByteArray>(64, BufferOverflow.DROP_OLDEST)
    var packetCount = 0
        private set

    infix fun enqueue(pkt: ByteArray) {
        // A packet of exactly the header carries no samples, so it is neither queued nor counted.
        if (pkt.size <= DecoderState.HEADER) return
        packetCount++
        queue.trySend(pkt.copyOfRange(DecoderState.HEADER, pkt.size))
    }

    fun startPlayback() {
        // Nothing plays when the parent has no scope.
        parent.getCoroutineScope()?.launch(Dispatchers.IO) {
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM
            )
            track.play()
            try {
                // The loop runs until the queue is closed or the coroutine is cancelled; finally
                // releases the track in both cases.
                for (pcm in queue) track.write(pcm, 0, pcm.size)
            } finally {
                track.release()
            }
        }
    }

    companion object {
        const val SAMPLE_RATE = 48000
    }
}
