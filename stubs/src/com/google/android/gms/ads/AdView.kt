// Stand-in for the mobile banner ads SDK: only the members the app calls, no network. By default no
// ad fills and loadAd() reports nothing; a test sets AdView.fill to have it report onAdLoaded.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

open class AdListener {
    open fun onAdLoaded() {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize {
    companion object {
        val SMART_BANNER = AdSize()
    }
}

class AdView(context: Context?) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun loadAd(request: AdRequest) {
        if (fill) adListener?.onAdLoaded()
    }

    companion object {
        // Set only by tests
        var fill = false
    }
}
