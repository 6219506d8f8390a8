package com.fenmeren.xboxOneController.utils

import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat

/**
 * Window set-up for the screens, and the little-endian byte writers of the controller's frames.
 */
object WindowUtils {
    fun putShort(bytes: ByteArray, value: Int, offset: Int) {
        bytes[offset] = value.toByte()
        bytes[offset + 1] = (value shr 8).toByte()
    }

    /** Writes a value in -32768..32767 as two's complement; larger ones are clamped. */
    fun putSignedShort(bytes: ByteArray, value: Int, offset: Int) =
        putShort(bytes, value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()), offset)

    fun putInt(bytes: ByteArray, value: Long, offset: Int) {
        for (i in 0 until 4) bytes[offset + i] = (value shr (8 * i)).toByte()
    }

    fun putLong(bytes: ByteArray, value: Long, offset: Int) {
        for (i in 0 until 8) bytes[offset + i] = (value shr (8 * i)).toByte()
    }

    fun subArray(data: ByteArray, from: Int, to: Int): ByteArray = data.copyOfRange(from, to)

    fun setStatusbarColor(window: Window, colorRes: Int) {
        window.statusBarColor = ContextCompat.getColor(window.context, colorRes)
    }

    fun setBarsColor(window: Window, colorRes: Int) {
        setStatusbarColor(window, colorRes)
        window.navigationBarColor = ContextCompat.getColor(window.context, colorRes)
    }

    /** Lets the window draw the bars' backgrounds, so that the colours set here show. */
    fun initCustomStatusBarColors(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    fun setFullscreen(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun setupWindow(window: Window) {
        initCustomStatusBarColors(window)
        setBarsColor(window, android.R.color.black)
    }
}
