// Stand-in for the Google Mobile Ads SDK (AdMob), which can't be had here: only the members MainActivity calls.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /**
     * Calls back at once; the SDK calls back asynchronously.
     */
    fun initialize(context: Context, onComplete: () -> Unit) = onComplete()
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val message: String)
