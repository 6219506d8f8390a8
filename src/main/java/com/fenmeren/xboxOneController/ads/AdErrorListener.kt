/*
 * Callback that reports an ad error as a numeric code and an optional message.
 */
package com.fenmeren.xboxOneController.ads

interface AdErrorListener {
    fun onError(errorCode: Int, msg: String?)
}
