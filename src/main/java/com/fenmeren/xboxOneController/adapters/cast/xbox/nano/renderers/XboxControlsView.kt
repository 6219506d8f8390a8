/*
 * Turns touches on an inflated controller layout into binary frames and sends each one through a
 * CoroutineSocket. setup must run first: it stores the connection id, frame counter, sequence id
 * and scope, builds the fixed header and payload parts, adjusts the layout, and only then attaches
 * button listeners and joystick callbacks. Every input handler launches on the main dispatcher,
 * writes into the shared staticTrailerPacket at a fixed or tag-given offset, then calls
 * buildAndSendFrame. That call joins the fixed parts, a freshly incremented counter and the
 * trailer.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox.nano.renderers

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.fenmeren.xboxOneController.R
import com.fenmeren.xboxOneController.utils.WindowUtils.putInt
import com.fenmeren.xboxOneController.utils.WindowUtils.putLong
import com.fenmeren.xboxOneController.utils.WindowUtils.putShort
import com.fenmeren.xboxOneController.utils.WindowUtils.putSignedShort
import com.fenmeren.xboxOneController.utils.views.NormalControllerBtn
import com.fenmeren.xboxOneController.utils.views.PressuredControllerBtn
import com.fenmeren.xboxOneController.utils.views.analogview.AnalogState
import com.fenmeren.xboxOneController.utils.views.analogview.JoystickView
import com.fenmeren.xboxOneController.utils.views.analogview.StickPosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class XboxControlsView(context: Context) : ConstraintLayout(context) {
    private var connectionId = 0
    /**
     * Reused 4-byte buffer that buildPacket overwrites with the next counter value on every frame.
     */
    private var frameCounterBytes = ByteArray(4)
    private var sequenceId: Int = 0
    private lateinit var staticHeaderPacket: ByteArray
    private lateinit var staticPartialPayloadPacket1: ByteArray
    private lateinit var staticPartialPayloadPacket2: ByteArray
    /**
     * A 31-byte block (16 + 14 + 1) holding all live input state: sticks use offsets 18 to 25, and
     * buttons use the offset stored in their view tag.
     */
    private var staticTrailerPacket = ByteArray(16) + ByteArray(14) + byteArrayOf(1)
    private var trailer = byteArrayOf(1)
    private var frameCounter: Long = 0
    private lateinit var simpleBtnPressTouchListener: OnTouchListener
    private lateinit var pressuredBtnPressTouchListener: OnTouchListener
    private lateinit var coroutineScope: CoroutineScope

    var controllerStateCallback: ((AnalogState) -> Unit)? = null

    // Notifies the callback only when the new state differs from the current one
    private var controllerState = AnalogState()
        set(value) {
            val changed = field != value
            field = value
            if (changed) {
                controllerStateCallback?.invoke(value)
            }
        }

    private var frameSender: CoroutineSocket? = null
    val quantizeStick: (Float) -> Short = StickQuantizer

    init {
        inflateLayout()
    }

    /**
     * Containers are checked first, so a ViewGroup is only descended into and never gets a
     * listener itself.
     */
    private fun attachTouchListeners(viewToTraverse: View) {
        if (viewToTraverse is ViewGroup) {
            for (child in viewToTraverse.children) {
                attachTouchListeners(child)
            }
        } else if (viewToTraverse is NormalControllerBtn) {
            viewToTraverse.setOnTouchListener(simpleBtnPressTouchListener)
        } else if (viewToTraverse is PressuredControllerBtn) {
            viewToTraverse.setOnTouchListener(pressuredBtnPressTouchListener)
        }
    }

    /**
     * The header comes to 20 bytes (2 + 2 + 4 + 2 + 2 + 4 + 4). With payload parts of 4 and 16
     * bytes, the 4-byte counter and the 31 + 1 trailer bytes, every frame is 76 bytes.
     */
    private fun buildStaticHeader() {
        staticHeaderPacket = byteArrayOf(0xA0.toByte(), 35) // PACKET START
        val leftThumbFlags = ByteArray(2)

        putShort(leftThumbFlags, 2, 0)
        staticHeaderPacket += leftThumbFlags


        var rightThumbFlags = byteArrayOf(0, 0, 0, 0)

        staticHeaderPacket += rightThumbFlags

        val connectionIdBytes = ByteArray(2)
        // A zero connectionId throws here, so setup fails before any listener or joystick callback
        // is attached.
        if (connectionId != 0) {
            putShort(connectionIdBytes, connectionId, 0)
        } else {
            throw RuntimeException("ERROR!!! NO CONNECTION_ID SET! HAVE YOU TRIGGER SETPROPS()???")
        }
        staticHeaderPacket += connectionIdBytes

        val sequenceIdBytes = ByteArray(2)
        // The sequence id is copied into the header only once, when setup runs.
        putShort(sequenceIdBytes, sequenceId, 0)
        staticHeaderPacket += sequenceIdBytes
        staticHeaderPacket += byteArrayOf(0, 0, 0, 0)
        staticHeaderPacket += byteArrayOf(4, 0, 0, 0)

        staticPartialPayloadPacket1 = byteArrayOf(51) + byteArrayOf(0, 0, 0)


        staticPartialPayloadPacket2 = ByteArray(8)
        putLong(staticPartialPayloadPacket2, 0, 0)
        val more4 = ByteArray(8)
        putLong(more4, 0, 0)
        staticPartialPayloadPacket2 += more4
    }

    /**
     * Builds a new array on each call and advances the counter each time. For example, after setup
     * with frameCounter 10, the first frame carries 11.
     */
    private fun buildPacket(): ByteArray {
        putInt(frameCounterBytes, nextFrameCounter(), 0)
        return staticHeaderPacket +
                staticPartialPayloadPacket1 + frameCounterBytes + staticPartialPayloadPacket2 +
                staticTrailerPacket + trailer
    }

    private fun inflateLayout() {
        inflate(context, R.layout.xbox_controls_layout, this)
    }

    private fun initialize() {
        createTouchListeners()
        attachTouchListeners(this)
        bindJoysticks()
    }

    private fun bindJoysticks() {
        findViewById<JoystickView>(R.id.draggable_left_thumb_jv).setStateChangedCallback(
            LeftStickCallback()::onStateChanged
        )
        findViewById<JoystickView>(R.id.draggable_right_thumb_jv).setStateChangedCallback(
            RightStickCallback()::onStateChanged
        )
    }

    private inner class RightStickCallback {
        fun onStateChanged(stickPos: StickPosition) {
            // The copy is taken before launching, so the held state stays untouched until
            // reassignment and the setter can detect a change.
            val currentState = controllerState.copy()
            coroutineScope.launch(Dispatchers.Main) {
                currentState.x = quantizeStick(stickPos.x)
                currentState.y = quantizeStick(stickPos.y)
                // The setter compares against the unchanged state, so it notifies once x and y
                // differ from it.
                controllerState = currentState
                // Right stick x goes to bytes 22–23 and y, negated, to 24–25. A quantized y of 100
                // is stored as -100.
                putSignedShort(staticTrailerPacket, currentState.x.toInt(), 22)
                putSignedShort(staticTrailerPacket, -currentState.y.toInt(), 24)
                buildAndSendFrame()

            }
        }
    }


    private inner class LeftStickCallback {
        fun onStateChanged(stickPos: StickPosition) {
            val currentState = controllerState.copy()
            coroutineScope.launch(Dispatchers.Main) {
                currentState.x = quantizeStick(stickPos.x)
                currentState.y = quantizeStick(stickPos.y)
                controllerState = currentState
                // Left stick uses bytes 18–19 for x and 20–21 for negated y, next to the right
                // stick's slots.
                putSignedShort(staticTrailerPacket, currentState.x.toInt(), 18)
                putSignedShort(staticTrailerPacket, -currentState.y.toInt(), 20)
                buildAndSendFrame()

            }
        }
    }

    private fun createTouchListeners() {
        simpleBtnPressTouchListener = OnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_DOWN) {
                coroutineScope.launch(Dispatchers.Main) {
                    // The tag must be a String that parses to an index inside the 31-byte trailer;
                    // otherwise the cast, the parse or the indexing throws.
                    staticTrailerPacket[(view.tag as String).toInt()] =
                        (staticTrailerPacket[(view.tag as String).toInt()] + 1).toByte()
                    buildAndSendFrame()
                }
            }
            // Returning false leaves the event unconsumed, so the view still handles it.
            return@OnTouchListener false
        }

        pressuredBtnPressTouchListener = OnTouchListener { view, motionEvent ->
            val updatedButtonStatus = when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    255
                }
                MotionEvent.ACTION_UP -> {
                    0
                }
                else -> return@OnTouchListener false
            }

            coroutineScope.launch(Dispatchers.Main) {
                staticTrailerPacket[(view.tag as String).toInt()] = updatedButtonStatus.toByte()
                buildAndSendFrame()
            }
            return@OnTouchListener false
        }

    }

    /**
     * Increments before returning, so the value sent is always one past the last one stored.
     */
    fun nextFrameCounter(): Long {
        frameCounter++
        return frameCounter
    }

    fun setup(
        connectionId: Int,
        frameCounter: Long,
        sequenceId: Int,
        coroutineScope: CoroutineScope,
        callback: CoroutineSocket
    ) {

        this.connectionId = connectionId
        this.frameCounter = frameCounter
        this.sequenceId = sequenceId
        this.coroutineScope = coroutineScope
        this.frameSender = callback
        // The ids must be assigned before this call, and coroutineScope before initialize, because
        // the listeners and callbacks launch on it.
        buildStaticHeader()
        val papaView = findViewById<ConstraintLayout>(R.id.papa_view)
        ControlsLayoutAdjuster.adjust(this, papaView)
        initialize()
    }

    suspend fun buildAndSendFrame() {
        val packet = buildPacket()
        // Throws if setup has not stored a sender.
        frameSender!!.send(packet)
    }

    companion object {
        val version = 1
    }
}
