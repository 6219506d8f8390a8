/*
 * Robolectric tests of what an app start leaves behind and of the launcher screen. The first
 * expects one recorded startup, the four stream and control options switched on, and the remote
 * config default for the ads threshold. The second shows that Capability.fromXmlList drops names
 * it does not know, so "Audio_stream" with its capital is not kept. The third checks the adapter
 * card and adding a device by address.
 */
package com.fenmeren.xboxOneController

import android.widget.ImageView
import android.widget.TextView
import com.fenmeren.xboxOneController.capability.Capability
import com.fenmeren.xboxOneController.optionsmenu.OptionsMenuItems
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartStoresCountCapabilitiesAndRemoteDefaults() {
        assertEquals(1, App.sharedPrefs.getInt("app_startup_count"))
        // Read with false as the default, so true can only come from a value the start stored.
        assertTrue(OptionsMenuItems.getBoolOption("allow_video_stream", false))
        assertTrue(OptionsMenuItems.getBoolOption("allow_audio_stream", false))
        assertTrue(OptionsMenuItems.getBoolOption("allow_controls", false))
        assertTrue(OptionsMenuItems.getBoolOption("allow_record", false))
        assertEquals(2L, FirebaseRemoteConfig.getInstance().getLong("min_startup_count_to_allow_ads"))
    }

    @Test
    fun capabilityListKeepsKnownNamesOnly() {
        assertEquals(listOf(Capability.VIDEO, Capability.CONTROLLER),
            Capability.fromXmlList(listOf("video_stream", "Audio_stream", "controller")))
    }

    @Test
    fun launcherShowsTheAdapterAndAddsDevicesByAddress() {
        val activity = launcher().get()
        val root = activity.window.decorView
        val name = root.findViewById<TextView>(R.id.adapter_name_tv)
        assertEquals("xboxOne", name.text.toString())
        assertEquals(R.drawable.xbox_one_icon,
            shadowOf(root.findViewById<ImageView>(R.id.adapter_icon_iv).drawable).createdFromResId)
        root.textView("For the first connection. The Xbox MUST be turned on.")

        // A blank address is answered with a toast instead of a device row.
        activity.addDevice("  ")
        assertEquals("Enter the console's IP address", ShadowToast.getTextOfLatestToast())
        activity.addDevice("192.0.2.7")
        root.textView("Xbox One (192.0.2.7)")
    }
}
