package com.fenmeren.xboxOneController.adapters.cast.xbox.nano.renderers

/**
 * Sends the controller's frames to the console.
 */
interface CoroutineSocket {
    suspend fun send(pay: ByteArray)
}
