/*
 * Draws a dark base circle with a light handle offset from the view's centre, and turns touches
 * into handle positions. While a finger is down the handle follows it, clamped to radius, and on
 * up or cancel it returns to the centre. Each move redraws the view and passes the offset, divided
 * by radius, to the callback.
 */
package com.fenmeren.xboxOneController.utils.views.analogview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.fenmeren.xboxOneController.R
import kotlin.math.hypot

/**
 * A stick: its handle follows the finger within the stick's radius and goes back to the centre on
 * release; each move is reported as a StickPosition.
 */
class JoystickView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var radius = resources.getDimension(R.dimen.control_analog_stick_radius)
    var handleRadius = resources.getDimension(R.dimen.control_analog_stick_handle_radius)
    private var handleX = 0f
    private var handleY = 0f
    private var callback: ((StickPosition) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setStateChangedCallback(callback: (StickPosition) -> Unit) {
        this.callback = callback
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.DKGRAY
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        paint.color = Color.LTGRAY
        canvas.drawCircle(width / 2f + handleX, height / 2f + handleY, handleRadius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val dx = event.x - width / 2f
                val dy = event.y - height / 2f
                // Shrinks the offset onto the circle when the finger is beyond it: with radius 60,
                // a touch at (120, 0) gives scale 0.5 and a handle at (60, 0); the 0.001 floor
                // avoids dividing by zero at the centre.
                val scale = minOf(1f, radius / hypot(dx, dy).coerceAtLeast(0.001f))
                moveHandle(dx * scale, dy * scale)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> moveHandle(0f, 0f)
        }
        return true
    }

    private fun moveHandle(x: Float, y: Float) {
        handleX = x
        handleY = y
        invalidate()
        callback?.invoke(StickPosition(x / radius, y / radius))
    }
}
