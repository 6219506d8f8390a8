package com.fenmeren.xboxOneController.adapters.cast.xbox.nano.renderers

/**
 * A stick axis in -1..1 to the console's signed 16-bit value.
 */
object StickQuantizer : (Float) -> Short {
    override fun invoke(axis: Float): Short = (axis.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
}
