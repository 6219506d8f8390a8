/*
 * Robolectric tests of the help screen and of when interstitial ads may load. The help tests check
 * one card per adapter with a visible player and a hidden player for an item without a video. They
 * also check that a rebound row cues its new item's video. The ads tests detect a loaded
 * interstitial from MobileAds log lines. They check the startup count threshold, the are_ads_legal
 * resource, and a no_ads purchase set through BillingStandIn.
 */
package com.fenmeren.xboxOneController

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxOneController.ads.AdsEnforcer
import com.fenmeren.xboxOneController.ads.PopInterResult
import com.fenmeren.xboxOneController.help.HelpActivity
import com.fenmeren.xboxOneController.help.HelpAdapter
import com.fenmeren.xboxOneController.help.HelpListItem
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import stubs.billing.BillingStandIn

@RunWith(RobolectricTestRunner::class)
class HelpAndAdsTest {
    /**
     * Searches the logs under the tag, so it sees only what was logged since the last
     * ShadowLog.clear().
     */
    private fun interstitialLoaded() = ShadowLog.getLogsForTag("MobileAds").any { "interstitial" in it.msg }

    @Test
    fun helpShowsACardPerAdapterWithItsVideo() {
        val launcher = launcher().get()
        launcher.findViewById<View>(R.id.help_btn).performClick()
        val help = launcher.started<HelpActivity>().get().window.decorView
        help.textView("Connect to your Xbox One")
        assertEquals(1, help.all<TextView>().count { it.id == R.id.help_section_title_tv })
        assertEquals(View.VISIBLE, help.all<YouTubePlayerView>().single().visibility)

        // With null as the third field, the row's player must be gone.
        val noVideo = Intent(launcher, HelpActivity::class.java)
            .putExtra("help_list", arrayListOf(HelpListItem("Title", "Description", null)))
        val plain = Robolectric.buildActivity(HelpActivity::class.java, noVideo).setup().get().window.decorView
        assertEquals(View.GONE, plain.all<YouTubePlayerView>().single().visibility)
    }

    @Test
    fun aRecycledHelpRowCuesTheVideoOfItsNewItem() {
        val items = arrayListOf(HelpListItem("One", "First", "first"), HelpListItem("Two", "Second", "second"))
        val intent = Intent(RuntimeEnvironment.getApplication(), HelpActivity::class.java).putExtra("help_list", items)
        val list = Robolectric.buildActivity(HelpActivity::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.help_rv)
        // the device's network comes up, and the players load
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // Runs the posted main-thread work so the players react before the row is read.
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.findViewHolderForAdapterPosition(0) as HelpAdapter.HelpViewHolder
        val web = shadowOf(row.playerView.all<WebView>().single())
        (web.getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).sendReady()
        // Lets the ready signal reach the row, so its cue call shows in lastLoadedUrl.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.lastLoadedUrl, "cueVideo('first'" in web.lastLoadedUrl)
        // Rebinding the same holder to position 1 mimics recycling; the player must cue the new
        // item's video instead of keeping the first.
        list.adapter!!.bindViewHolder(row, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.lastLoadedUrl, "cueVideo('second'" in web.lastLoadedUrl)
    }

    @Test
    fun anInterstitialLoadsOnlyFromTheMinimumStartupCount() {
        launcher()
        // At a startup count of 1, no interstitial may load.
        pump(300)
        assertFalse(interstitialLoaded())
        App.sharedPrefs.putInt("app_startup_count", 2)
        // on POP_OK, a 7-in-10 draw past the first launch
        for (launch in 1..20) {
            launcher()
            pump(100)
            // The first load ends the test; missing a 7-in-10 draw about 20 times running has a
            // chance near 0.3 to the 19th, far below one in a billion.
            if (interstitialLoaded()) return
        }
        throw AssertionError("no interstitial in 20 launches")
    }

    /**
     * An Activity whose resources answer "false" for are_ads_legal and pass every other string
     * through, so initAdsLegal can be given a not-legal setting.
     */
    class AdsNotLegalHere : Activity() {
        override fun getResources(): Resources = object : Resources(super.getResources().assets,
            super.getResources().displayMetrics, super.getResources().configuration) {
            override fun getString(id: Int) = if (id == R.string.are_ads_legal) "false" else super.getString(id)
        }
    }

    @Test
    fun noInterstitialWhereAdsAreNotLegal() {
        App.sharedPrefs.putInt("app_startup_count", 2)
        launcher()
        pump(300)
        // Past the threshold, and before the legal check below, interstitials are allowed.
        assertTrue(AdsEnforcer.instance.isInterstitialAllowed)
        AdsEnforcer.instance.initAdsLegal(Robolectric.buildActivity(AdsNotLegalHere::class.java).create().get())
        assertFalse(AdsEnforcer.instance.isInterstitialAllowed)
    }

    @Test
    fun theNoAdsPurchaseCountsOnlyWhenTheStoreReportsIt() {
        // A count of 5 is past the threshold, so only the purchase can hold ads back.
        App.sharedPrefs.putInt("app_startup_count", 5)
        launcher()
        pump(300)
        assertFalse(AdsEnforcer.instance.noAdsPurchased)
        BillingStandIn.setPurchasedForTest("no_ads", true)
        try {
            // Cleared so interstitialLoaded sees only the second launch's logs.
            ShadowLog.clear()
            launcher()
            waitFor("the purchase") { AdsEnforcer.instance.noAdsPurchased }
            assertEquals(PopInterResult.USER_IS_PREMIUM, runBlocking { AdsEnforcer.instance.isPopInterMainMenuAllowed(false) })
            assertFalse(interstitialLoaded())
        } finally {
            // Reset in finally so the purchase does not carry into later tests.
            BillingStandIn.setPurchasedForTest("no_ads", false)
        }
    }
}
