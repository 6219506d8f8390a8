package com.fenmeren.xboxOneController.utils.views.analogview

/**
 * A stick's state as the console takes it.
 */
data class AnalogState(var x: Short = 0, var y: Short = 0)
