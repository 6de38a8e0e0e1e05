/*
 * Loads interstitial ads for the sequence, group and song screens and a smart banner, using the
 * unit ids placed in the companion fields. Each init or load method returns at once when its
 * companion id is null, so callers set those ids first. The private myAd mode chooses between the
 * companion ids and the fixed test ids. In AdNone mode nothing is loaded. Each interstitial
 * reloads itself after it is closed, so one stays ready for the next show.
 */
package com.alnetec.loopmaker.support.util

import android.content.Context
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

class AdHelper {
    /**
     * Shared by every AdHelper instance; a null id turns off the matching init or load method.
     */
    companion object {
        var ad_app_id: String? = null
        var ad_sequence: String? = null
        var ad_group: String? = null
        var ad_song: String? = null
        var ad_banner: String? = null
    }

    /**
     * Left unassigned when ad_sequence is null, so reading it then throws; the group and song
     * fields behave the same way.
     */
    lateinit var adSeqInter : InterstitialAd
    lateinit var adGroupInter : InterstitialAd
    lateinit var adSongInter : InterstitialAd
    /**
     * Fixed to AdReal, so the companion ids are used and initAppId also mutes ad audio.
     */
    private var myAd = AdType.AdReal

    private val testAppId = "ca-app-pub-3940256099942544~3347511713"
    private val testInter = "ca-app-pub-3940256099942544/1033173712"
    private val testBanner = "ca-app-pub-3940256099942544/6300978111"

    fun initAppId(context: Context) {
        if (ad_app_id == null) return

        when (myAd) {
            AdType.AdTest -> {
                MobileAds.initialize(context.applicationContext, testAppId)
            }
            AdType.AdReal -> {
                MobileAds.initialize(context.applicationContext, ad_app_id)
                MobileAds.setAppMuted(true)
            }
            else -> {}
        }
    }

    private fun getAdRequest() : AdRequest {
        return AdRequest.Builder().build()
    }

    fun initAdSequence(context: Context) {
        if (ad_sequence == null) return

        // Created before the mode check, so in AdNone mode the field is set but never given a unit
        // id or loaded.
        adSeqInter = InterstitialAd(context)
        when (myAd) {
            AdType.AdTest -> {
                adSeqInter.adUnitId = testInter
            }
            AdType.AdReal -> {
                adSeqInter.adUnitId = ad_sequence
            }
            AdType.AdNone -> {
                return
            }
            else -> {}
        }

        adSeqInter.loadAd(getAdRequest())
        // After a close, the same object loads a fresh ad, so one is ready for the next show.
        adSeqInter.adListener = object : AdListener() {
            override fun onAdClosed() {
                adSeqInter.loadAd(getAdRequest())
            }
        }
    }

    fun initAdGroup(context: Context) {
        if (ad_group == null) return

        adGroupInter = InterstitialAd(context)
        when (myAd) {
            AdType.AdTest -> {
                adGroupInter.adUnitId = testInter
            }
            AdType.AdReal -> {
                adGroupInter.adUnitId = ad_group
            }
            AdType.AdNone -> {
                return
            }
            else -> {}
        }

        adGroupInter.loadAd(getAdRequest())
        adGroupInter.adListener = object : AdListener() {
            override fun onAdClosed() {
                adGroupInter.loadAd(getAdRequest())
            }
        }
    }

    fun initAdSong(context: Context) {
        if (ad_song == null) return

        adSongInter = InterstitialAd(context)
        when (myAd) {
            AdType.AdTest -> {
                adSongInter.adUnitId = testInter
            }
            AdType.AdReal -> {
                adSongInter.adUnitId = ad_song
            }
            AdType.AdNone -> {
                return
            }
            else -> {}
        }

        adSongInter.loadAd(getAdRequest())
        adSongInter.adListener = object : AdListener() {
            override fun onAdClosed() {
                adSongInter.loadAd(getAdRequest())
            }
        }
    }

    /**
     * In AdNone mode the AdView is built but never added to adLayout, so no banner appears.
     */
    fun loadBannerAd(context: Context, adLayout: LinearLayout) {
        if (ad_banner == null) return

        val mAdView = AdView(context)
        mAdView.adSize = AdSize.SMART_BANNER

        when (myAd) {
            AdType.AdTest -> {
                mAdView.adUnitId = testBanner
                mAdView.loadAd(getAdRequest())
                adLayout.addView(mAdView)
            }
            AdType.AdReal -> {
                mAdView.adUnitId = ad_banner
                mAdView.loadAd(getAdRequest())
                adLayout.addView(mAdView)
            }
            else -> {}
        }
    }

    enum class AdType{
        AdNone,
        AdTest,
        AdReal
    }
}
