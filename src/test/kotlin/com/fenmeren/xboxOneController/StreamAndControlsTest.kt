package com.fenmeren.xboxOneController

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.media.DecoderState
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.media.audio.StreamBuffer
import com.fenmeren.xboxOneController.optionsmenu.OptionsMenuActivity
import com.fenmeren.xboxOneController.utils.views.analogview.AnalogState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StreamAndControlsTest {
    private val console = Console("127.0.0.8")

    @After
    fun closeConsole() = console.standIn.close()

    /**
     * Input frames print in the order they are sent, so count skips the frames from earlier steps.
     * A's press and release give two frames, so framesAfter(2) starts at RT's frames and
     * framesAfter(4) starts at the left stick's frame.
     */
    private fun framesAfter(count: Int) = console.lines.filter { it.startsWith("input frame") }.drop(count)

    @Test
    fun theStreamReachesTheDecoderAndTheAudioBufferWithoutStalling() {
        launcher().get().connectWithControls("127.0.0.8")
        val socket = App.streamSession!!.adapter.field("connector")!!.field("nanoSocket")!!
        val video = socket.field("videoSink") as DecoderState
        val audio = socket.field("audioSink") as StreamBuffer
        waitFor("the stream") { video.frameCount > 10 && audio.packetCount > 10 }
        waitFor("all frames") { console.lines.any { it.startsWith("sent") } && video.frameNumber == 29L }
        assertEquals(29, video.frame!![0].toInt())
    }

    @Test
    fun aNewConnectionReplacesTheOldOverlayAndItsButtonsReachTheConsole() {
        val activity = launcher().get()
        activity.connectWithControls("127.0.0.8")
        // The status is cleared so that connectTo waits for a "Connected" written by the second
        // connection, not the text left over from the first.
        activity.findViewById<android.widget.TextView>(R.id.status_tv).text = ""
        val controls = activity.connectWithControls("127.0.0.8")
        // A single child means the second connection's controls replaced the first overlay instead
        // of stacking on top of it.
        assertEquals(1, activity.findViewById<android.view.ViewGroup>(R.id.stream_area).childCount)
        activity.tapOn(controls.findViewById(R.id.draggable_a_btn))
        waitFor("A pressed and released") { framesAfter(0).size >= 2 }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun buttonsTriggersAndSticksSendFramesAndADoubleTapHidesTheControls() {
        val activity = launcher().get()
        val controls = activity.connectWithControls("127.0.0.8")
        assertEquals(View.VISIBLE, controls.visibility)
        val root = activity.window.decorView
        assertEquals(root.width to root.height, controls.width to controls.height)
        val shown = controls.all<View>().filter { it !is android.view.ViewGroup && it.isShown }
            .map { Rect().apply { it.getGlobalVisibleRect(this) } }
        // Every pair of visible leaf views is tested for intersection, so this holds only if no
        // two controls on screen overlap.
        assertTrue(shown.indices.none { i -> (0 until i).any { Rect.intersects(shown[i], shown[it]) } })
        val a = controls.findViewById<View>(R.id.draggable_a_btn)
        touch(a, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(a, MotionEvent.ACTION_UP, 5f, 5f)
        waitFor("A pressed and released") { framesAfter(0).size >= 2 }
        assertTrue(framesAfter(0)[0].endsWith(": A=1"))
        // Release gives A the value 2, not 0, and that value stays in later frames, as the RT
        // frames below show.
        assertTrue(framesAfter(0)[1].endsWith(": A=2"))

        val rt = controls.findViewById<View>(R.id.draggable_rt_btn)
        touch(rt, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(rt, MotionEvent.ACTION_UP, 5f, 5f)
        waitFor("RT pulled and let go") { framesAfter(2).size >= 2 }
        assertTrue(framesAfter(2)[0].endsWith(": A=2 RT=255"))
        assertTrue(framesAfter(2)[1].endsWith(": A=2"))

        val states = mutableListOf<AnalogState>()
        controls.controllerStateCallback = { states += it }
        val stick = controls.findViewById<View>(R.id.draggable_left_thumb_jv)
        // Touching the top-right corner of the stick view pushes the stick up and right, which the
        // frame reports as both axes above 20000.
        touch(stick, MotionEvent.ACTION_DOWN, stick.width.toFloat(), 0f)
        waitFor("the left stick") { framesAfter(4).isNotEmpty() }
        val (x, y) = Regex("LS=\\((-?\\d+),(-?\\d+)\\)").find(framesAfter(4)[0])!!.destructured
        assertTrue("up and right: $x,$y", x.toInt() > 20000 && y.toInt() > 20000)
        // The right stick is touched at its top-left corner, so its x goes below -20000. The
        // states list holds the left stick's state first, then this one.
        touch(controls.findViewById(R.id.draggable_right_thumb_jv), MotionEvent.ACTION_DOWN, 0f, 0f)
        waitFor("both sticks' states") { states.size == 2 }
        assertTrue("$states", states[0].x > 20000 && states[1].x < -20000)

        // Scans a 10-pixel grid in the controls' own coordinates for the first point that no leaf
        // view covers, so the taps below land on the overlay itself.
        val blank = (0 until controls.height step 10).flatMap { y -> (0 until controls.width step 10).map { it to y } }
            .first { (x, y) -> controls.all<View>().none { it !== controls && it !is android.view.ViewGroup && hit(it, x, y) } }
        val start = android.os.SystemClock.uptimeMillis()
        // Two taps 100 ms apart, with timestamps set by hand, form a double tap without any real
        // waiting, and that double tap hides the controls.
        listOf(0L to MotionEvent.ACTION_DOWN, 20L to MotionEvent.ACTION_UP, 100L to MotionEvent.ACTION_DOWN,
            120L to MotionEvent.ACTION_UP).forEach { (dt, action) ->
            controls.dispatchTouchEvent(MotionEvent.obtain(start, start + dt, action, blank.first.toFloat(), blank.second.toFloat(), 0))
        }
        assertEquals(View.GONE, controls.visibility)
        activity.tapOn(activity.findViewById(R.id.options_btn))
        assertEquals(OptionsMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * x and y are relative to stream_area, so stream_area's window location is added before
     * testing them against the view's global visible rect.
     */
    private fun hit(view: View, x: Int, y: Int) = Rect().also { view.getGlobalVisibleRect(it) }.let { r ->
        val origin = IntArray(2).also { (view.rootView.findViewById<View>(R.id.stream_area)).getLocationInWindow(it) }
        view.isShown && r.contains(x + origin[0], y + origin[1])
    }
}
