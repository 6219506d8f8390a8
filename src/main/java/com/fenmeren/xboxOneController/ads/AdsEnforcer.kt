/*
 * Decides whether interstitial ads may be shown, and loads them, through one shared instance
 * reached via instance. Showing depends on three inputs. The first is adsLegal, read from a string
 * resource by initAdsLegal. The second is a remote-config minimum compared with the stored startup
 * count. The third is noAdsPurchased, which refreshCheckIfNoAdsPurchased updates from a purchase
 * query. isPopInterMainMenuAllowed adds a caller flag and a random draw on top of that gate. Until
 * initAdsLegal runs, adsLegal keeps its default of true.
 */
package com.fenmeren.xboxOneController.ads

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.random.Random

class AdsEnforcer private constructor() {

    /**
     * Holds the single instance, which is created the first time the companion's lazy is read.
     */
    private object InstanceHolder {
        val instance = AdsEnforcer()
    }

    /**
     * When true, interstitials are blocked and isPopInterMainMenuAllowed returns USER_IS_PREMIUM.
     */
    var noAdsPurchased: Boolean = false

    fun resetPurchaseState(productId: String?) {}

    /**
     * With a remote minimum of 3, a stored count of 2 gives false and a count of 3 gives true.
     */
    private val hasReachedStartupThreshold: Boolean
        get() {
            val minAppStartUpsBeforeAnyAd = FirebaseRemoteConfig.getInstance()
                .getLong("min_startup_count_to_allow_ads")
            val mAppStartUpCount = App.sharedPrefs.getInt(
                "app_startup_count"
            )
            return minAppStartUpsBeforeAnyAd <= mAppStartUpCount
        }

    val isInterstitialAllowed: Boolean
        get() = adsLegal && hasReachedStartupThreshold && !noAdsPurchased

    /**
     * Checks run in order: premium wins, then BOOL true forces POP_IGNORE, and only then the gate
     * plus chance are checked. It runs on the IO dispatcher because it reads shared preferences.
     */
    suspend fun isPopInterMainMenuAllowed(BOOL: Boolean): PopInterResult {
        return withContext(Dispatchers.IO) {
            var randomNum: Boolean
            val first2NdLaunch: Boolean
            if (noAdsPurchased) {
                PopInterResult.USER_IS_PREMIUM
            } else if (BOOL) {
                PopInterResult.POP_IGNORE
            } else {
                // nextInt(10) yields 0..9, so 0..6 passes: 7 of 10 draws, about 70%.
                randomNum = Random.nextInt(10) <= 6
                // A startup count of exactly 1 shows the ad whatever the draw, as long as
                // isInterstitialAllowed holds.
                first2NdLaunch = App.sharedPrefs.getInt(
                    "app_startup_count"
                ) == 1
                if (isInterstitialAllowed && (first2NdLaunch || randomNum)) {
                    PopInterResult.POP_OK
                } else {
                    PopInterResult.POP_IGNORE
                }
            }
        }
    }

    suspend fun loadInterstitial(mInterstitialAd: InterstitialAd)
    {
        // The ad request is built and loaded on the main dispatcher.
        withContext(Dispatchers.Main) {
            val intersAdReq = AdRequest.Builder().build()
            mInterstitialAd.loadAd(intersAdReq)
        }
    }

    suspend fun refreshCheckIfNoAdsPurchased(productId: String): Boolean {
        return withContext(Dispatchers.IO) {
            resetPurchaseState(productId)
            val isPurchased: Boolean = AnalyticsTracker.instance.queryPurchaseState(productId) === PurchaseState.PURCHASED
            // The result is cached so later gate checks need no new query.
            noAdsPurchased = isPurchased
            noAdsPurchased
        }
    }

    fun initAdsLegal(activity: Activity) {
        // Any resource value other than the exact text "true" turns ads off.
        adsLegal = activity.getString(R.string.are_ads_legal) == "true"
        println(adsLegal)
    }

    companion object {
        private val instanceLazy = lazy { InstanceHolder.instance }
        private var adsLegal = true
        val instance: AdsEnforcer
            get() = instanceLazy.value
    }
}
