package com.fenmeren.xboxOneController.connection.adapter

import android.content.Context
import android.view.ViewGroup
import com.fenmeren.xboxOneController.callback.ConnectionCallback
import com.fenmeren.xboxOneController.customcontrollermenu.CustomControllerProps
import com.fenmeren.xboxOneController.device.Device
import com.fenmeren.xboxOneController.help.HelpListItem
import com.fenmeren.xboxOneController.optionsmenu.OptionItem
import com.fenmeren.xboxOneController.search.ConnectError
import com.fenmeren.xboxOneController.ui.ConnectionView
import com.fenmeren.xboxOneController.ui.ViewListener

/**
 * A way to a kind of device: what the screens show of it, and the events of its connection.
 */
interface AdapterEvents : AdapterBase {
    fun getIconResId(): Int
    fun getPlatformName(): String
    fun getConnectionHint(): String
    fun getSupportsAutoConnection(): Boolean
    fun getAppKey(): String?
    fun getHeartbeatInterval(): Long
    fun getHelpInfo(context: Context): HelpListItem?
    fun getOptionsMenuItems(context: Context): Array<OptionItem>?
    fun getCustomControllerProperties(): CustomControllerProps?

    fun setView(_view: ConnectionView?)
    fun getView(): ConnectionView?
    fun getViewGroup(): ViewGroup?
    fun setViewLauncher(listener: ViewListener?)
    fun setCallback(callback: ConnectionCallback?)
    fun getConnectionCallback(): ConnectionCallback?
    fun setDeviceIdentifier(id: String?)
    fun getDeviceIdentifier(): String?
    fun setDeviceName(name: String?)
    fun getDeviceName(): String?

    fun connect(contactableDevice: Device)
    fun stopConnectionAttempt()
    fun isStreamConnected(): Boolean
    fun setConnected(value: Boolean)
    fun updateConnectionStatus(msg: String)
    fun notifyConnected()
    fun notifyConnectionChanged()
    fun notifyConnectionAborted()
    fun notifyStreamActivityReady()
    fun notifyStreamActivityStopped()
    fun notifyAppBackground()

    /** Takes the device's address and name as this adapter's own. */
    fun applyDevice(device: Device): Device? {
        setDeviceIdentifier(device.ip)
        setDeviceName(device.name)
        return device
    }

    /** Fails the connection with the message. */
    fun notifyConnectionError(status: Int?, message: String?, state: Int?) {
        notifyConnectionFailed(ConnectError(Exception(message)))
    }

    /** The screen that showed the stream is gone: stop connecting and let go of it. */
    fun notifyStreamDestroyed() {
        stopConnectionAttempt()
        setView(null)
        setCallback(null)
    }

    /** Back to not connected, and tell the callback. */
    fun resetState() {
        setConnected(false)
        notifyConnectionChanged()
    }

    /** The screen started: tell it the connection's state. */
    fun notifyStreamStarted() {
        notifyConnectionChanged()
    }

    /** The screen came back: show it connected again when the stream is still up. */
    fun notifyStreamResumed() {
        if (isStreamConnected()) getView()?.showConnected(getPlatformName())
    }
}
