// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the old interstitial API that
// the app calls. No ad network is reached and no ad is ever served; each call is written to Android's log.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

internal const val ADS_TAG = "MobileAds"

object MobileAds {
    fun initialize(context: Context) {
        Log.i(ADS_TAG, "initialized for ${context.packageName}")
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class InterstitialAd(private val context: Context) {
    fun loadAd(request: AdRequest) {
        Log.i(ADS_TAG, "interstitial requested for ${context.javaClass.simpleName}: no ad served")
    }
}
