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
