package com.fenmeren.xboxOneController.utils.views.analogview

/**
 * A stick's position, each axis in -1..1; y grows downwards, as on the screen.
 */
data class StickPosition(val x: Float, val y: Float)
