package com.fenmeren.xboxOneController.ui

import android.content.Context
import android.view.ViewGroup
import com.fenmeren.xboxOneController.search.ConnectError

/**
 * The screen that shows a connection's states; viewGroup holds the stream's views.
 */
interface ConnectionView {
    val viewGroup: ViewGroup?
    val context: Context?
    fun showStatus(msg: String)
    fun showConnected(platform: String)
    fun showPrompt()
    fun showStopped()
    fun showError(error: ConnectError?)
}
