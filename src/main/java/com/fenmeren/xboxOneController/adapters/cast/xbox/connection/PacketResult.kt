package com.fenmeren.xboxOneController.adapters.cast.xbox.connection

import org.json.JSONObject

/**
 * Holds an optional JSON message, optional raw data and an optional error.
 */
class PacketResult(val json: JSONObject? = null,
                   val data: ByteArray? = null,
                   val error: Exception? = null)
