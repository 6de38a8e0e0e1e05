// Stand-in for the AdMob SDK's banner AdView, written from this app's calls: an empty FrameLayout
// (measures 0 high); loads and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    fun loadAd(request: AdRequest) {}
}
