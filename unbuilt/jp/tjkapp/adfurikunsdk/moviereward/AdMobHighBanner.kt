/*
 * Wraps a Google Mobile Ads AdManagerAdView that shows a fixed-size banner or medium rectangle,
 * and passes its load results and open events to an AdMobHighBannerListener. load builds a new
 * request and view. pause, resume and destroy act on whichever view is current, and getBannerView
 * gives that view to the caller to place.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.mediation.customevent.CustomEvent

internal class AdMobHighBanner {

    /**
     * Kept as a field so that destroy can drop it; each load that passes its guard replaces it.
     */
    private var requestBuilder: AdManagerAdRequest.Builder? = null
    private var adView: AdManagerAdView? = null
    private var loaded = false
    private var listener: AdMobHighBannerListener? = null

    /**
     * Created lazily by getAdListener and reused across loads until destroy clears it.
     */
    private var adListener: AdListener? = null
    fun setListener(listener: AdMobHighBannerListener?) {
        this.listener = listener
    }

    /**
     * Returns the one cached AdListener, creating it on the first call. Its callbacks read
     * listener when an event fires, so a listener set after load still receives them.
     */
    private fun getAdListener(): AdListener? {
        if (adListener == null) {
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    loaded = true
                    listener?.onLoadSuccess()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    // Passes on the SDK's numeric error code and message unchanged.
                    listener?.onLoadFail(adError.code, adError.message)
                }

                // The view opening its ad is reported to the listener as a click; onAdClicked
                // itself forwards nothing.
                override fun onAdOpened() {
                    super.onAdOpened()
                    listener?.onClick()
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                }

            }
        }
        return adListener
    }

    fun pause() {
        adView?.pause()
    }

    fun resume() {
        adView?.resume()
    }

    /**
     * Destroys the view and clears the cached ad listener and request builder. The listener field
     * is kept, so a later load reuses it with a new view.
     */
    fun destroy() {
        adView?.destroy()
        adView = null
        adListener = null
        requestBuilder = null
    }

    fun isPrepared(): Boolean {
        return adView != null && loaded
    }

    /**
     * Null until a load passes its guard, and null again after destroy.
     */
    fun getBannerView(): View? {
        return adView
    }

    fun load(
        activity: Activity?,
        adUnitId: String?,
        isRectangle: Boolean = false,
        isCustomEvent: Boolean = false,
        customEventAdapter: Class<out CustomEvent>? = null,
        customEventBundle: Bundle? = null,
        userConsent: Boolean?,
    ) {
        // For a null activity, or a null, empty or whitespace-only unit id, returns without
        // building anything and leaves any earlier view in place.
        if (activity == null || adUnitId.isNullOrBlank()) return
        requestBuilder = AdManagerAdRequest.Builder()
        adView?.destroy()
        loaded = false
        adView = AdManagerAdView(activity).apply {
            this.adUnitId = adUnitId
            // For example, isRectangle = true gives AdSize.MEDIUM_RECTANGLE, and the default false
            // gives AdSize.BANNER.
            this.adSize = if(isRectangle) {
                AdSize.MEDIUM_RECTANGLE
            } else {
                AdSize.BANNER
            }
            // Qualified so the view's own getAdListener() is not picked up inside apply
            this@AdMobHighBanner.getAdListener()?.let {
                // Sets the view's adListener, because the view is the apply receiver.
                adListener = it
            }
            // Custom-event extras are added only when the flag, the adapter class and the bundle
            // are all present; if any one is missing, they are skipped with no error.
            if (isCustomEvent &&
                customEventAdapter != null &&
                customEventBundle != null
            ) {
                requestBuilder?.addCustomEventExtrasBundle(
                    customEventAdapter,
                    customEventBundle,
                )
            }
            // A null userConsent adds no extras. true puts "npa" = "0" and false puts "npa" = "1"
            // into the AdMobAdapter bundle.
            userConsent?.let {
                val extras = Bundle()
                extras.putString("npa", if (it) "0" else "1")
                requestBuilder?.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            // The request is built and the load started only after the size, the listener and all
            // extras are set.
            requestBuilder?.let {
                loadAd(it.build())
            }
        }
    }
}
