/*
 * Sets up process-wide state when the application starts. onCreate builds the shared OptionsStore
 * first, then configures remote config, raises a launch counter, starts the ads SDK and hands the
 * app to AnalyticsTracker. The companion SharedState holds that store, the last device search
 * results and the device in session. These are mutable fields that any component can read or
 * replace. sharedPrefs is lateinit, so initSharedPrefs must assign it before anything else touches
 * it, which is why that call comes first.
 */
package com.fenmeren.xboxOneController

import android.app.Application
import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.fenmeren.xboxOneController.ads.AnalyticsTracker
import com.fenmeren.xboxOneController.capability.AppCapabilities
import com.fenmeren.xboxOneController.connection.adapter.AdapterEvents
import com.fenmeren.xboxOneController.connection.model.AdapterInfo
import com.fenmeren.xboxOneController.devicelist.SmartDeviceItem
import com.fenmeren.xboxOneController.prefs.OptionsStore
import com.fenmeren.xboxOneController.search.DeviceSearcher

class App : Application() {

  override fun onCreate() {
    super.onCreate()
    // Must run before incrementStartupCount, which reads sharedPrefs; reading an unassigned
    // lateinit property throws.
    initSharedPrefs()
    initRemoteConfig()
    incrementStartupCount()
    initAds()
    initAnalytics()
  }

  private fun incrementStartupCount() {
    // The counter is read before AppCapabilities.loadCapabilities runs and written after it, so
    // capabilities load while the stored value still holds the count from earlier launches.
    val currentCount = sharedPrefs.getInt("app_startup_count")
    AppCapabilities.loadCapabilities(this)
    sharedPrefs.putInt("app_startup_count", currentCount + 1)
  }

  private fun initAds() {
    // initialize google.
    MobileAds.initialize(this)
  }

  private fun initAnalytics() {
    AnalyticsTracker.instance.setTracker(this)
  }

  private fun initRemoteConfig() {
    val remoteConfig = FirebaseRemoteConfig.getInstance()

    val configSettings = FirebaseRemoteConfigSettings.Builder()
      .setMinimumFetchIntervalInSeconds(15 * 60 /*seconds*/.toLong())
      .build()
    remoteConfig.setConfigSettingsAsync(configSettings)

    // Bundled defaults give reads a value before the async fetch lands; the result of
    // fetchAndActivate is not awaited.
    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    remoteConfig.fetchAndActivate()
  }

  /**
   * Create a store for shared preferences for this app.
   *
   * See [OptionsStore] for more information.
   */
  private fun initSharedPrefs() {
    val nativeSharedPreferences =
      getSharedPreferences("app_shared_prefs1.0", MODE_PRIVATE)
    sharedPrefs = OptionsStore(nativeSharedPreferences)
  }

  companion object SharedState {
    /**
     * Shared preferences meant to be used throughout this app.
     */
    lateinit var sharedPrefs: OptionsStore

    fun loadSearchResults(context: Context) {
      // Overwrites any earlier searchResults with whatever this search returns.
      searchResults = DeviceSearcher.DeviceSearchInstance.search(context)
    }

    /**
     * The last search results.
     */
    var searchResults: Pair<ArrayList<AdapterInfo>, ArrayList<AdapterEvents>>? = null

    /**
     * The current device that's in session.
     */
    var streamSession: SmartDeviceItem? = null

  }
}
