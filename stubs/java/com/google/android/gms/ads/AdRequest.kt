// Stand-in for the AdMob SDK's AdRequest, written from this app's calls; carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
