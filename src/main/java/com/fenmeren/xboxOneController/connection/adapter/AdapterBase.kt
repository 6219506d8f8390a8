package com.fenmeren.xboxOneController.connection.adapter

import android.content.Context
import com.fenmeren.xboxOneController.search.ConnectError
import kotlinx.coroutines.CoroutineScope

/**
 * What every connection adapter holds: its scope, the context of its view, the device's name and
 * whether it is connected.
 */
interface AdapterBase {
    val coroutineScope: CoroutineScope
    val context: Context?
    val name: String
    val isConnected: Boolean
    fun notifyConnectionFailed(error: ConnectError?)
}
