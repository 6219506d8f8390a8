/*
 * Drives one console connection for the UI. connect checks XboxDeviceStore's rule on the IO
 * dispatcher, stores the device ip and name, and hands them to XboxConnector, whose outcomes come
 * back through the notify methods. Results reach the screen through the ConnectionView on the Main
 * dispatcher, and reach other code through the ConnectionCallback. Every coroutine runs in this
 * object's scope, whose context is the current job plus Main, so cancelling that job ends the
 * attempt. connect creates the job and resets failureReported, readyReported and stopRequested, so
 * the job only exists after connect has run.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox

import android.content.Context
import android.view.ViewGroup
import com.fenmeren.xboxOneController.R
import com.fenmeren.xboxOneController.callback.ConnectionCallback
import com.fenmeren.xboxOneController.connection.adapter.AdapterEvents
import com.fenmeren.xboxOneController.crashlog.CrashLogger
import com.fenmeren.xboxOneController.customcontrollermenu.CustomControllerProps
import com.fenmeren.xboxOneController.device.Device
import com.fenmeren.xboxOneController.help.HelpListItem
import com.fenmeren.xboxOneController.optionsmenu.OptionItem
import com.fenmeren.xboxOneController.search.ConnectError
import com.fenmeren.xboxOneController.ui.ConnectionView
import com.fenmeren.xboxOneController.ui.ViewListener
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implementation of [XboxAdapterContract] with an [XboxConnector] implementation.
 */
class XboxOneAdapter : AdapterEvents, XboxAdapterContract, CoroutineScope {

  override fun getIconResId(): Int {
    return R.drawable.xbox_one_icon
  }

  override fun getConnectionHint(): String {
    return "For the first connection. The Xbox MUST be turned on."
  }

  /**
   * Set by stopConnectionAttempt and cleared by connect; notifyConnectionFailed reads it to show a
   * stopped state instead of an error.
   */
  private var stopRequested = false
  override fun getSupportsAutoConnection(): Boolean {
    return true
  }

  // Keep failure and readiness from being reported more than once per connection attempt.
  private var failureReported = false
  private var readyReported = false

  override fun getHelpInfo(context: Context): HelpListItem? {
      val title = context.getString(R.string.xboxOneHelpTitle)
      val description = context.getString(R.string.xboxOneHelpDescription)
      val instructionVideoKey = "zqYtY5Ja6fI"
    return HelpListItem(title, description, instructionVideoKey)
  }

  override fun notifyStreamActivityStopped() {
    connector.notifyStopped()
  }

  override fun notifyConnectionAborted() {
    // An abort is recorded as a failure with no exception; deviceId.toString() gives the text
    // "null" rather than throwing when no id is set. failureReported is set so a later
    // notifyConnectionFailed in the same attempt does nothing.
    XboxDeviceStore.recordRequestFailure(deviceId.toString(), null)
    failureReported = true
    connector.stopConnecting()
    connector.resetConnection()
    handleDisconnect()
  }

  override fun notifyStreamActivityReady() {
    CrashLogger.log("xboxOne on stream activity ready")
    // Guarded so connector.notifyReady runs at most once per connect, even if the activity reports
    // ready repeatedly.
    if (!readyReported) {
      readyReported = true
      connector.notifyReady()
    }
  }

  override fun getAppKey(): String? {
    return "AxXdi1o1bAA"
  }

  private var connected = false

  private lateinit var job: Job

  override fun updateConnectionStatus(msg: String) {
    // The status is shown on Main and is dropped when no view, and so no context, is attached.
    launch(Dispatchers.Main) {
      if (context != null) {
        view?.showStatus(msg)
      }
    }
  }

  override fun applyDevice(device: Device): Device? {
    super<AdapterEvents>.applyDevice(device)
    return device
  }

  override fun notifyConnected() {
    // The flag and callback update happen on the calling thread; only the view update moves to
    // Main.
    setConnected(true)
    notifyConnectionChanged()

    println("connection made! informing out")
    launch(Dispatchers.Main) {
      println("reporting connected!")
      view?.showConnected(platformKey)
    }
  }

  override fun notifyConnectionError(status: Int?, message: String?, state: Int?) {
    // Status 1 asks the user through the view's prompt; every other status, including null, goes
    // to the AdapterEvents default.
    when (status) {
      1 -> {
        view?.showPrompt()
      }

      else -> {
        super<AdapterEvents>.notifyConnectionError(status, message, state)
      }
    }
  }

  override fun setCallback(callback: ConnectionCallback?) {
    this.callback = callback
  }

  private var callback: ConnectionCallback? = null

  override fun getConnectionCallback(): ConnectionCallback? {
    return callback
  }

  override fun getOptionsMenuItems(context: Context): Array<OptionItem>? {
    return XboxOptionsMenu.getOptions(context)
  }

  private val connector = XboxConnector(this)
  private val platformKey = "xboxOne"
  override fun getPlatformName(): String {
    return platformKey
  }

  override fun isStreamConnected(): Boolean {
    return connected
  }

  private var view: ConnectionView? = null
  override fun setView(_view: ConnectionView?) {
    view = _view
  }

  override fun getView(): ConnectionView? {
    return view
  }

  private var deviceId: String? = null
  override fun setDeviceIdentifier(id: String?) {
    deviceId = id
  }

  override fun getDeviceName(): String? {
    return deviceName
  }

  override fun setDeviceName(name: String?) {
    deviceName = name
  }

  override fun notifyStreamDestroyed() {
    super<AdapterEvents>.notifyStreamDestroyed()
  }

  override fun getViewGroup(): ViewGroup? {
    return view?.viewGroup
  }

  private var deviceName: String? = null
  override fun getDeviceIdentifier(): String? {
    return deviceId
  }

  override fun stopConnectionAttempt() {
    CrashLogger.log("xboxOne on stop connection attempt")
    setStopRequested(true)
    connector.stopConnecting()
    connector.resetConnection()
  }

  override fun connect(contactableDevice: Device) {
    setStopRequested(false)
    failureReported = false
    readyReported = false
    // A new Job for each attempt gives new coroutines a live parent, since the previous attempt's
    // job may already be cancelled.
    job = Job()
    launch(Dispatchers.IO) {
      CrashLogger.log("xboxOne connect start")
      // If the ip is refused, the attempt fails with TimeoutException and the connector is never
      // called.
      if (!XboxDeviceStore.isRequestAllowed(contactableDevice.ip)) {
        println("connect illegal!")
        notifyConnectionFailed(ConnectError(TimeoutException()))
        return@launch
      }
      println("starting connection sequence!")
      // Stored before connecting because the !! reads below, name and notifyConnectionAborted all
      // depend on these fields.
      setDeviceIdentifier(contactableDevice.ip)
      setDeviceName(contactableDevice.name)


      val error = connector.connectDevice(deviceId!!, deviceName!!)
      // A non-null result is treated as a failure and routed through the once-only failure path.
      if (error != null) notifyConnectionFailed(error)
    }
  }

  override fun notifyAppBackground() {
    CrashLogger.log("xboxOne on app entered background")
  }

  override fun setConnected(value: Boolean) {
    connected = value
  }

  fun reportDisconnected() {
    // ATOMIC start means the block still runs if the job is cancelled right after launch, which
    // handleDisconnect does next.
    launch(Dispatchers.Main, CoroutineStart.ATOMIC) { callback?.onDisconnected() }
  }

  private fun cancelConnectionJob() {
    job.cancel()
  }

  override fun setViewLauncher(listener: ViewListener?) {

  }

  override fun getHeartbeatInterval(): Long {
    return 10;
  }

  override fun resetState() {
    super<AdapterEvents>.resetState()
  }

  override fun notifyConnectionChanged() {
    callback?.onConnectionChanged(isStreamConnected())
  }

  fun handleDisconnect() {
    CrashLogger.log("xboxOne on disconnected")
    // State is reset and the disconnect report launched before the job is cancelled, so the report
    // survives the cancel.
    resetState()
    reportDisconnected()
    cancelConnectionJob()
  }

  val isStopRequested: Boolean get() = stopRequested
  fun setStopRequested(value: Boolean) {
    stopRequested = value
  }

  override fun notifyStreamStarted() {
    super<AdapterEvents>.notifyStreamStarted()
  }

  override fun notifyStreamResumed() {
    super<AdapterEvents>.notifyStreamResumed()
  }

  override fun getCustomControllerProperties(): CustomControllerProps? {
    return CustomControllerProps(
      R.layout.xbox_controls_layout,
      "xbox_one_draggable_views_props"
    )
  }

  /**
   * Main is the default dispatcher; launches that pass IO or Main replace it but remain children
   * of job.
   */
  override val coroutineContext: CoroutineContext
    get() = job + Dispatchers.Main
  override val coroutineScope: CoroutineScope
    get() = this
  override val context: Context?
    get() = view?.context

  /**
   * Throws if read before a device name has been set.
   */
  override val name: String
    get() = deviceName!!
  override val isConnected: Boolean
    get() = isStreamConnected()
  override fun notifyConnectionFailed(error: ConnectError?) {
    CrashLogger.log("xboxOne connect failed")
    // Only the first failure in an attempt records to XboxDeviceStore, resets state and updates
    // the view; later calls only log.
    if (!failureReported) {
      failureReported = true
      XboxDeviceStore.recordRequestFailure(deviceId.toString(), error?.exception)
      resetState()
      launch(Dispatchers.Main) {
        if (isStopRequested) {
          println("Connection fully stopped called!")
          view?.showStopped()
        } else {
          println("Connection failed called!")
          view?.showError(error)
        }
        CrashLogger.log("xboxOne job canceled")
        // Cancelling the job ends every coroutine of this attempt, including any still running on
        // IO.
        cancelConnectionJob()
      }
    }

  }
}
