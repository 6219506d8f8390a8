/*
 * Lets an adapter tell its screen about disconnects and connection state changes.
 */
package com.fenmeren.xboxOneController.callback

interface ConnectionCallback {
    fun onDisconnected()
    fun onConnectionChanged(connected: Boolean)
}
