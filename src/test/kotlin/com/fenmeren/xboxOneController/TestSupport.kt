package com.fenmeren.xboxOneController

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.fenmeren.xboxOneController.devicelist.DeviceListActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Runs what the main thread was handed, while the IO threads go on, until the condition holds. */
fun waitFor(what: String, millis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun pump(millis: Long) = try { waitFor("", millis) { false } } catch (e: AssertionError) { }

fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.descendants() }?.toList() ?: emptyList())

inline fun <reified T : View> View.all(): List<T> = descendants().filterIsInstance<T>()

fun View.textView(text: String): TextView = all<TextView>().first { it.text.toString() == text }

fun launcher(): ActivityController<DeviceListActivity> {
    App.streamSession = null
    return Robolectric.buildActivity(DeviceListActivity::class.java).setup()
}

val Activity.status get() = findViewById<TextView>(R.id.status_tv).text.toString()

/** Adds a console by its address through the launcher's "add manually" row. */
fun DeviceListActivity.addDevice(ip: String) {
    window.decorView.textView("Click to add device manually").performClick()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.window!!.decorView.all<EditText>().first().setText(ip)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Adds the console and taps it, then waits until the launcher shows the given state. */
fun DeviceListActivity.connectTo(ip: String, expected: String) {
    if (window.decorView.all<TextView>().none { it.text.endsWith("($ip)") }) addDevice(ip)
    window.decorView.all<TextView>().first { it.text.endsWith("($ip)") }.performClick()
    waitFor("\"$expected\", status is \"$status\"") { status.startsWith(expected) }
}

/** A stand-in console at a loopback address, whose printed lines the test reads. */
class Console(val address: String, asleep: Boolean = false, askApproval: Boolean = false) {
    val lines = java.util.concurrent.CopyOnWriteArrayList<String>()
    val standIn = stubs.console.ConsoleStandIn(address, asleep, askApproval) { lines += it }.start()
}

/** Taps the console's row again, and waits until the launcher shows the state anew. */
fun DeviceListActivity.reconnect(ip: String, expected: String) {
    findViewById<TextView>(R.id.status_tv).text = ""
    connectTo(ip, expected)
}

/** A private field of the app's own objects, for what no screen shows. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

fun touch(view: android.view.View, action: Int, x: Float, y: Float, time: Long = android.os.SystemClock.uptimeMillis()) {
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, action, x, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

/** A tap at the view's centre, through the whole screen, as a finger gives it. */
fun Activity.tapOn(view: View) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val (x, y) = (at[0] + view.width / 2f) to (at[1] + view.height / 2f)
    listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach { touch(window.decorView, it, x, y) }
}

/** Connects the launcher to the console and waits for the controls in the stream area. */
fun DeviceListActivity.connectWithControls(ip: String): com.fenmeren.xboxOneController.adapters.cast.xbox.nano.renderers.XboxControlsView {
    connectTo(ip, "Connected")
    waitFor("the controls") { findViewById<ViewGroup>(R.id.stream_area).childCount > 0 }
    findViewById<View>(R.id.controls_btn).performClick()
    return findViewById<ViewGroup>(R.id.stream_area).getChildAt(0) as com.fenmeren.xboxOneController.adapters.cast.xbox.nano.renderers.XboxControlsView
}

/** The option row whose title is this. */
fun Activity.optionRow(title: String): View = window.decorView.textView(title).parent.parent as View

/** The activity that this one started last, started as Android would. */
inline fun <reified T : Activity> Activity.started(): ActivityController<T> =
    Robolectric.buildActivity(T::class.java, shadowOf(this).nextStartedActivity).setup()
