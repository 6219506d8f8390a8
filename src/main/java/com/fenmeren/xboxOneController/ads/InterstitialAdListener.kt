/*
 * Callbacks for interstitial ad lifecycle events, each given the ad involved. Every method has an
 * empty default, so implementers override only what they need.
 */
package com.fenmeren.xboxOneController.ads

import com.google.android.gms.ads.InterstitialAd

interface InterstitialAdListener {
    fun onAdLoaded(interAd: InterstitialAd) {}
    fun onAdClosed(interAd: InterstitialAd) {}
    fun onAdFailedToLoad(interAd: InterstitialAd, errorCode: Int) {}
    fun onAdOpened(interAd: InterstitialAd) {}
    fun onAdClicked(interAd: InterstitialAd) {}
    fun onAdImpression(interAd: InterstitialAd) {}
}
