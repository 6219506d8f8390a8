package com.fenmeren.xboxOneController.adapters.cast.xbox.protocol

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * A message to the console: a JSON object with its type and fields (byte arrays in Base64). Signed, it
 * travels as {"signed": <the message with its sequence number>, "hmac": HMAC-SHA256 of that text}.
 */
class XboxMessage(body: JSONObject?, type: String) {
    private val json = (body ?: JSONObject()).put("type", type)

    fun put(key: String, value: Any) {
        json.put(key, if (value is ByteArray) Base64.getEncoder().encodeToString(value) else value)
    }

    fun buildPacket(): ByteArray? = json.toString().toByteArray()

    fun sign(credentials: XboxCredentials): ByteArray? {
        val secret = credentials.secret ?: return null
        val signed = JSONObject(json.toString()).put("seq", credentials.sequence).toString()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val hmac = Base64.getEncoder().encodeToString(mac.doFinal(signed.toByteArray()))
        return JSONObject().put("signed", signed).put("hmac", hmac).toString().toByteArray()
    }
}
