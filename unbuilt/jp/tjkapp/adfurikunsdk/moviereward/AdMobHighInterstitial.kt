/*
 * Loads and shows one Google Mobile Ads interstitial at a time for a single unit id, and reports
 * load, show and close events to an AdMobHighFullScreenListener. init must set the unit id first,
 * because load returns early while the id is blank. The load callback stores the loaded ad, which
 * makes isPrepared true and lets play show it. The show callbacks clear the ad again when showing
 * fails or the ad is dismissed, so a later load can fetch a fresh one.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class AdMobHighInterstitial {
    /**
     * Empty means not initialised. init turns a null id into empty, and destroy resets it to
     * empty.
     */
    private var adUnitId = ""
    private var interstitialAd: InterstitialAd? = null
    /**
     * Created once by getLoadCallback and reused by every load until destroy clears it.
     */
    private var loadCallback: InterstitialAdLoadCallback? = null
    private var fullScreenCallback: FullScreenContentCallback? = null
    private var listener: AdMobHighFullScreenListener? = null

    fun init(adUnitId: String?) {
        this.adUnitId = adUnitId ?: ""
    }

    fun setListener(listener: AdMobHighFullScreenListener?) {
        this.listener = listener
    }

    private fun getLoadCallback(): InterstitialAdLoadCallback? {
        if (loadCallback == null) {
            loadCallback = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // Storing the ad here is what makes isPrepared true and lets play show it.
                    interstitialAd = ad
                    listener?.onPrepareSuccess()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Clears any stored ad, so isPrepared reports false after a failure.
                    interstitialAd = null
                    listener?.onPrepareFailure(
                        adError.code,
                        adError.message
                    )
                }
            }
        }
        return loadCallback
    }

    private fun getFullScreenCallback(): FullScreenContentCallback? {
        // Unlike the load callback, a new instance is built on every call, which means once per
        // play.
        fullScreenCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                listener?.onStartPlaying()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                listener?.onFailedPlaying(
                    adError.code,
                    adError.message,
                )
                // Dropping the ad lets load run again, because load skips while an ad is held.
                interstitialAd = null
            }

            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                // On dismissal the listener sees onFinishPlaying first, then onAdClose.
                listener?.onFinishPlaying()
                listener?.onAdClose()
                interstitialAd = null
            }

            override fun onAdImpression() {
                super.onAdImpression()

            }

        }
        return fullScreenCallback
    }

    fun isPrepared(): Boolean {
        return (interstitialAd != null)
    }

    fun load(activity: Activity?, userConsent: Boolean?) {
        // Returns without sending a request when there is no activity, when no unit id has been
        // set by init, or when a loaded ad is already held.
        if (activity == null ||
            adUnitId.isBlank() ||
            isPrepared()
        ) return

        val builder = AdRequest.Builder()
        // A null consent adds no extras. true sends "npa" = "0" and false sends "npa" = "1".
        userConsent?.let {
            val extras = Bundle()
            extras.putString("npa", if (it) "0" else "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        getLoadCallback()?.let {
            InterstitialAd.load(
                activity,
                adUnitId,
                builder.build(),
                it
            )
        }
    }

    fun play(activity: Activity?) {
        if (activity == null) return
        // Does nothing until a load has succeeded. The callback is attached before show, so the
        // show events reach the listener.
        interstitialAd?.let {
            it.fullScreenContentCallback = getFullScreenCallback()
            it.show(activity)
        }
    }

    /**
     * Also clears the listener, so callbacks from a load or show that is still running afterwards
     * reach no one.
     */
    fun destroy() {
        interstitialAd = null
        loadCallback = null
        fullScreenCallback = null
        listener = null
        adUnitId = ""
    }
}
