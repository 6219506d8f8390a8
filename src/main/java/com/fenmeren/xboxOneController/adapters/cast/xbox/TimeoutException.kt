package com.fenmeren.xboxOneController.adapters.cast.xbox

/**
 * Raised when XboxDeviceStore.isRequestAllowed refuses a connect; the message is fixed.
 */
class TimeoutException : Exception() {
  override val message: String?
    get() {
      return "Xbox blocked the stream: the device asks for 4 seconds between connections"
    }
}
