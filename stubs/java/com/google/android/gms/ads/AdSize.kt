// Stand-in for the AdMob SDK's AdSize, written from this app's calls.
package com.google.android.gms.ads

class AdSize private constructor() {
    companion object {
        @JvmField
        val SMART_BANNER = AdSize()
    }
}
