/*
 * Robolectric tests of the console connection flow, each against a Console on a loopback address
 * that records what happened as lines. They cover pairing on first connect and the reuse of stored
 * credentials, waking a sleeping console, and the approval prompt. They also cover no console
 * answering, the request block after a disconnect, the disconnect button's state, and stored
 * credential expiry. The tests use different addresses, so stored state keyed by address does not
 * mix between them.
 */
package com.fenmeren.xboxOneController

import com.fenmeren.xboxOneController.adapters.cast.xbox.TimeoutException
import com.fenmeren.xboxOneController.adapters.cast.xbox.XboxDeviceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    /**
     * Every console a test creates, so closeConsoles can close them all whatever the test's
     * outcome.
     */
    private val consoles = ArrayList<Console>()

    private fun console(address: String, asleep: Boolean = false, askApproval: Boolean = false) =
        Console(address, asleep, askApproval).also { consoles += it }

    @After
    fun closeConsoles() = consoles.forEach { it.standIn.close() }

    @Test
    fun pairsOnTheFirstConnectThenReconnectsWithTheStoredCredentials() {
        val console = console("127.0.0.2")
        val activity = launcher().get()
        activity.connectTo("127.0.0.2", "Connected to xboxOne")
        assertTrue(console.lines.contains("paired a phone"))
        assertNotNull(XboxDeviceStore.loadXboxCredentials("Xbox One", "127.0.0.2"))

        // Cleared so the asserts below see only what the reconnect did.
        console.lines.clear()
        activity.reconnect("127.0.0.2", "Connected to xboxOne")
        // No new pairing on reconnect shows the stored credentials were used.
        assertFalse(console.lines.contains("paired a phone"))
        assertTrue(console.lines.any { it.startsWith("nano channel open") })
    }

    @Test
    fun wakesAKnownConsoleThatSleeps() {
        val console = console("127.0.0.3")
        val activity = launcher().get()
        activity.connectTo("127.0.0.3", "Connected")
        console.standIn.sleep()
        activity.reconnect("127.0.0.3", "Connected")
        assertTrue(console.lines.contains("woke on a power-on"))
    }

    @Test
    fun showsThePromptWhenTheConsoleAsksToAllowThePhone() {
        console("127.0.0.4", askApproval = true)
        val activity = launcher().get()
        activity.connectTo("127.0.0.4", "Allow this phone on your console")
        // No secret is stored while the console has not yet allowed the phone.
        assertNull(App.sharedPrefs.getStringOrNull("xbox_secret"))
        activity.reconnect("127.0.0.4", "Connected")
    }

    @Test
    fun showsTheErrorWhenNoConsoleAnswersAndTheStoppedStateOnStop() {
        val activity = launcher().get()
        // No console was created for this address, so the connect is expected to fail with this
        // text.
        activity.connectTo("127.0.0.5", "Connection failed: No console answered at 127.0.0.5")
        activity.window.decorView.textView("Xbox One (127.0.0.5)").performClick()
        activity.findViewById<android.view.View>(R.id.stop_btn).performClick()
        waitFor("stopped") { activity.status == "Connection stopped" }
    }

    @Test
    fun refusesAConnectRightAfterAFailureWithoutExtendingTheBlock() {
        console("127.0.0.6")
        val activity = launcher().get()
        activity.connectTo("127.0.0.6", "Connected")
        activity.findViewById<android.view.View>(R.id.disconnect_btn).performClick()
        waitFor("disconnected") { activity.status == "Disconnected" }
        // The disconnect stored a time before which new requests are refused. The next connect
        // fails with the timeout message and must leave that time unchanged.
        val blockedUntil = App.sharedPrefs.getLong("next_legal_xbox_request_millis", 0)
        activity.connectTo("127.0.0.6", "Connection failed: ${TimeoutException().message}")
        assertEquals(blockedUntil, App.sharedPrefs.getLong("next_legal_xbox_request_millis", 0))
        // The block does not extend to another address.
        assertTrue(XboxDeviceStore.isRequestAllowed("127.0.0.7"))
    }

    @Test
    fun theDisconnectButtonIsEnabledOnlyWhileConnectedAcrossAReconnect() {
        console("127.0.0.9")
        val activity = launcher().get()
        val disconnect = activity.findViewById<android.view.View>(R.id.disconnect_btn)
        activity.connectTo("127.0.0.9", "Connected")
        disconnect.performClick()
        waitFor("disconnected") { activity.status == "Disconnected" }
        assertFalse(disconnect.isEnabled)
        // Lifts the request block so the second connect is allowed.
        App.sharedPrefs.putLong("next_legal_xbox_request_millis", 0)
        activity.connectTo("127.0.0.9", "Connected")
        assertTrue(disconnect.isEnabled)
    }

    @Test
    fun storedCredentialsAreEmptyOnceExpiredAndNoneForAnotherConsole() {
        // Stores a full credential set directly, without pairing, with an expiry one minute ahead.
        App.sharedPrefs.putObject("xbox_secret", byteArrayOf(1))
        App.sharedPrefs.putObject("xbox_public_key", byteArrayOf(2))
        App.sharedPrefs.putString("xbox_live_id", "FD00")
        App.sharedPrefs.putString("xbox_last_device_name", "Xbox One")
        App.sharedPrefs.putString("xbox_last_device_ip", "192.0.2.1")
        App.sharedPrefs.putLong("xbox_cert_exp_date", System.currentTimeMillis() + 60_000)
        assertEquals("FD00", XboxDeviceStore.loadXboxCredentials("Xbox One", "192.0.2.1")!!.liveId)
        // Credentials belong to the stored address; any other address gets null.
        assertNull(XboxDeviceStore.loadXboxCredentials("Xbox One", "192.0.2.2"))
        App.sharedPrefs.putLong("xbox_cert_exp_date", System.currentTimeMillis() - 1)
        // Once the expiry is past, the record still loads but is empty.
        assertTrue(XboxDeviceStore.loadXboxCredentials("Xbox One", "192.0.2.1")!!.isEmpty())
    }
}
