// Stand-in for the native banner ads SDK: only the members the app calls, no network. By default no
// ad fills and loadAd() reports onError; a test sets NativeBannerAd.fill to have it load instead.
package com.facebook.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

interface Ad

class AdError(val errorMessage: String)

interface NativeAdListener {
    fun onAdClicked(ad: Ad?)
    fun onAdLoaded(ad: Ad?)
    fun onError(ad: Ad?, error: AdError?)
    fun onLoggingImpression(ad: Ad?)
    fun onMediaDownloaded(ad: Ad?)
}

open class MediaView(context: Context, attrs: AttributeSet?) : View(context, attrs)

class AdIconView(context: Context, attrs: AttributeSet?) : MediaView(context, attrs)

class NativeAdLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)

class AdOptionsView(context: Context, ad: NativeBannerAd, adLayout: NativeAdLayout) : View(context)

class NativeBannerAd(context: Context, val placementId: String) : Ad {
    private var adListener: NativeAdListener? = null

    fun setAdListener(listener: NativeAdListener) {
        adListener = listener
    }

    fun loadAd() {
        if (fill) adListener?.onAdLoaded(this) else adListener?.onError(this, AdError("No fill"))
    }

    fun unregisterView() {}

    fun registerViewForInteraction(view: View, mediaView: MediaView, clickableViews: List<View>) {}

    fun hasCallToAction() = true

    fun getAdCallToAction() = "Learn more"

    fun getAdvertiserName() = "Advertiser"

    fun getAdSocialContext() = placementId

    fun getSponsoredTranslation() = "Sponsored"

    companion object {
        // Set only by tests
        var fill = false
    }
}
