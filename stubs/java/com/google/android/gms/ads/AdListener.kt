// Stand-in for the AdMob SDK's AdListener, written from this app's calls; never called, as no ad loads.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClosed() {}
}
