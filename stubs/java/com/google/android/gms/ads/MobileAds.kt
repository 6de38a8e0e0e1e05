// Stand-in for the AdMob SDK's MobileAds, written from this app's calls; does nothing, no network.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String?) {}

    @JvmStatic
    fun setAppMuted(muted: Boolean) {}
}
