package com.fenmeren.xboxOneController.search

/**
 * Why a connection failed.
 */
class ConnectError(val exception: Exception) {
    val message: String?
        get() = exception.message
}
