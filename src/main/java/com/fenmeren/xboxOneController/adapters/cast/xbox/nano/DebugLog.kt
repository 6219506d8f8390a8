package com.fenmeren.xboxOneController.adapters.cast.xbox.nano

import android.util.Log

/**
 * Records, and logs once, that each kind of stream data arrived.
 */
object DebugLog {
    private var videoReceived = false
    private var audioReceived = false

    fun setVideoReceived(received: Boolean) {
        if (received && !videoReceived) Log.i("NanoStream", "video received")
        videoReceived = received
    }

    fun setAudioReceived(received: Boolean) {
        if (received && !audioReceived) Log.i("NanoStream", "audio received")
        audioReceived = received
    }
}
