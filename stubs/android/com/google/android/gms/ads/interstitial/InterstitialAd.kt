// Stand-in for AdMob's interstitial ads: load always hands back an ad, and show draws nothing and only counts.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class InterstitialAd {
    fun show(activity: Activity) {
        shownCount++
    }

    companion object {
        var shownCount = 0

        /**
         * Answers synchronously; the SDK loads asynchronously and may call onAdFailedToLoad
         * instead.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            callback.onAdLoaded(InterstitialAd())
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
