package com.fenmeren.xboxOneController.utils

import android.view.Window

object WindowHelper {
    /** The window's display width in dp. */
    fun getWidthInDp(window: Window): Int {
        val metrics = window.context.resources.displayMetrics
        return (metrics.widthPixels / metrics.density).toInt()
    }
}
