package com.fenmeren.xboxOneController.connection.model

/**
 * What the launcher screen shows of an adapter.
 */
data class AdapterInfo(val platformName: String, val iconResId: Int, val connectionHint: String)
