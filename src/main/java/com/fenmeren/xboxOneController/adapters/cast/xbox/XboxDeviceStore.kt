/*
 * Stores Xbox pairing data and a per-console request cooldown in App.sharedPrefs.
 * loadXboxCredentials returns saved credentials only if an expiry date is stored and has not
 * passed, all three saved parts are present, and the saved device name and IP both match the
 * caller's. isRequestAllowed and recordRequestFailure share the next_legal_xbox_request_millis
 * key. That key is only consulted for the IP most recently passed to setLastIdentifiedIp, so the
 * cooldown only takes effect after that call.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox

import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.adapters.cast.xbox.protocol.XboxCredentials

class XboxDeviceStore {
    companion object {
        private fun isLastIdentifiedXbox(ip: String): Boolean {
            val lastIp = App.sharedPrefs.getString("last_identified_xbox_ip", "")
            return lastIp != null && lastIp == ip
        }

        @Suppress("UNCHECKED_CAST")
        fun loadXboxCredentials(
            deviceName: String,
            deviceIp: String
        ): XboxCredentials? {
            val expDate = App.sharedPrefs.getLong(
                "xbox_cert_exp_date",
                -1L
            )
            // A stored value of -1 (the default) means no certificate was ever saved, which yields
            // null.
            if (expDate != -1L) {
                if (expDate < System.currentTimeMillis()) {
                    // An expired certificate yields a default-constructed XboxCredentials, not
                    // null, so callers can tell expiry apart from missing or mismatched data.
                    return XboxCredentials()
                }
                val secret =
                    App.sharedPrefs.getObject(
                        "xbox_secret",
                        ByteArray::class.java
                    ) as ByteArray?
                val liveId = App.sharedPrefs.getStringOrNull("xbox_live_id")
                val publicKey = App.sharedPrefs.getObject(
                    "xbox_public_key",
                    ByteArray::class.java
                ) as ByteArray?

                if (secret != null && liveId != null && publicKey != null) {
                    val lastDeviceName = App.sharedPrefs.getStringOrNull("xbox_last_device_name")
                    val lastDeviceIp = App.sharedPrefs.getStringOrNull("xbox_last_device_ip")
                    // Both name and IP must match; a pairing saved for another console, or for the
                    // same console at a new address, yields null.
                    if (lastDeviceName == deviceName && lastDeviceIp == deviceIp) {
                        return XboxCredentials(secret, publicKey, liveId)
                    }
                    return null
                }
                return null
            }
            return null
        }

        fun isRequestAllowed(ip: String): Boolean {
            if (isLastIdentifiedXbox(ip)) {
                val nextRequest =
                    App.sharedPrefs.getLong("next_legal_xbox_request_millis", 0L)
                // The check uses <=, so a request at exactly nextRequest is still refused; the
                // default 0 means an address with no recorded failure is never blocked.
                if (System.currentTimeMillis() <= nextRequest) {
                    return false
                }
            }
            return true
        }

        fun setLastIdentifiedIp(ip: String) {
            App.sharedPrefs.putString("last_identified_xbox_ip", ip)
        }

        fun recordRequestFailure(ip: String, exception: Exception?) {
            if (isLastIdentifiedXbox(ip)) {
                if (exception is TimeoutException) {
                    // Allow immediate request after timeout
                    return
                }
                // A failure at t=10000 stores 14000, so isRequestAllowed refuses this IP until the
                // clock passes 14000. Failures from any other IP change nothing.
                val nextRequest = System.currentTimeMillis() + 4000
                App.sharedPrefs.putLong("next_legal_xbox_request_millis", nextRequest)
            }
        }
    }
}
