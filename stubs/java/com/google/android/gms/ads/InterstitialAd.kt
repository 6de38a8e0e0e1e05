// Stand-in for the AdMob SDK's InterstitialAd, written from this app's calls: never loaded, so
// show() is never reached and does nothing.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded: Boolean = false

    fun loadAd(request: AdRequest) {}

    fun show() {}
}
