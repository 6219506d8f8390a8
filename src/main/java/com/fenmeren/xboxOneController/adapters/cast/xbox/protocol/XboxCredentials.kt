package com.fenmeren.xboxOneController.adapters.cast.xbox.protocol

/**
 * What pairing with a console gave: the secret shared with it, its public key and its live id. An
 * empty instance stands for expired credentials.
 */
class XboxCredentials(
    val secret: ByteArray? = null,
    val publicKey: ByteArray? = null,
    val liveId: String? = null
) {
    /** The sequence number of the next signed message; the console refuses one it has already seen. */
    var sequence = 0L
        private set

    fun isEmpty() = secret == null

    fun refresh() {
        sequence = maxOf(sequence + 1, System.currentTimeMillis())
    }
}
