package com.fenmeren.xboxOneController.adapters.cast.xbox.nano.media.audio

import kotlinx.coroutines.CoroutineScope

/**
 * Gives the scope that the stream's work runs in.
 */
interface CoroutineSender {
    fun getCoroutineScope(): CoroutineScope?
}
