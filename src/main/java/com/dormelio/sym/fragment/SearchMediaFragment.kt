/*
 * Lets the user paste a copied Instagram link, fetch its media list from a server and queue that
 * media for download, with a switch that turns clipboard-driven auto download on or off.
 * onCreateView inflates the layout, binds views in init, wires the click and touch listeners, then
 * starts loading ads. A paste tap reads the clipboard's first item, requires it to contain
 * "instagram", and hands it to getMediaLinkFromServer. That method swaps the paste card for a
 * spinner, calls GetMediaList, restores the card on either outcome and passes any results to
 * addOrStartDownloading. Ads try a native banner first and fall back to an AdMob banner in the
 * same llAds container.
 */
package com.dormelio.sym.fragment

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.CardView
import android.support.v7.widget.SwitchCompat
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.dormelio.sym.ApplicationClass
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.ModelList.GetMediaList
import com.dormelio.sym.R
import com.dormelio.sym.serviceHelper.ClipboardListener
import com.dormelio.sym.serviceHelper.DelegateHelper
import com.dormelio.sym.serviceHelper.DownloaderHelper
import com.dormelio.sym.utils.Const
import com.dormelio.sym.utils.Utils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.io.File

/**
 * Implements OnTouchListener so the three cards share one press-and-release scale animation in
 * onTouch.
 */
class SearchMediaFragment : Fragment(), View.OnTouchListener {

    private lateinit var cardIGTV: CardView
    private lateinit var cardInsta: CardView
    private lateinit var cardPast: CardView
    private lateinit var progressGetData: ProgressBar
    private lateinit var clAutoDownload: ConstraintLayout
    private lateinit var switchAutoDownload: SwitchCompat
    /**
     * Root view from onCreateView; init, inflateAd and the ad fallback all find children through
     * it, so they must run only after it is assigned.
     */
    private lateinit var v: View
    private lateinit var edtPastLink: EditText
    /**
     * Created in loadAds; onAdLoaded compares the loaded ad against this instance before inflating
     * it.
     */
    private lateinit var nativeBannerAd: NativeBannerAd

    /**
     * Shows a toast and queues the media with DownloaderHelper; once every item is done, a local
     * broadcast named "brodcast_refrash_image_list" is sent so a receiver elsewhere can reload its
     * image list.
     */
    private fun addOrStartDownloading(arrMedia: ArrayList<MediaModel>) {
        // The media may arrive after the fragment is detached; the download then runs on the
        // application context, as auto download's does.
        val context = activity ?: ApplicationClass.context!!
        Utils.Instance()!!.showToast(context, "Downloading...")
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(
            arrMedia,
            context,
            object : DelegateHelper.DownloadeDelegate {
                override fun onAllMediaDownloaded() {
                    // activity is re-read here because the callback can fire after detach; the
                    // broadcast and toast are then skipped, and any exception is dropped rather
                    // than crashing the download callback.
                    try {
                        if (activity != null) {
                            val intent = Intent("brodcast_refrash_image_list")
                            LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
                            Utils.Instance()!!.showToast(activity!!, "Download complete")
                        }
                    } catch (e: Exception) {
                    }
                }

                // Failure and per-file completion are only logged; the user hears nothing more
                // until all media finish.
                override fun onFailed() {
                    Log.e("Failed : ", "Failed")

                }

                override fun onSingleMediaDownloaded(savedFile: File) {
                    Log.e("Single Media : ", savedFile.absolutePath)
                }
            })
    }

    /**
     * The spinner is shown before the request, and both callbacks call hideProgress first, so the
     * paste card comes back whether the request succeeds or fails.
     */
    private fun getMediaLinkFromServer(pasteText: String) {

        showProgress()

        GetMediaList.Instance()!!.getMediaList(pasteText, object : DelegateHelper.ApiDelegate {
            override fun onFailer() {
                hideProgress()
                // Falls back to the application context so the toast can still be shown after the
                // fragment has detached.
                Utils.Instance()!!.showToast(activity ?: ApplicationClass.context!!, "Something went wrong please try again later")
            }

            override fun onSuccess(arrMedia: ArrayList<MediaModel>) {
                hideProgress()
                addOrStartDownloading(arrMedia)
            }
        })
    }

    /**
     * Shrinks the spinner over 100 ms, then hides it and grows the card from scale 0 to 1 over 150
     * ms. The card is set to scale 0 before being made visible so it never flashes at full size.
     */
    private fun hideProgress() {
        progressGetData.animate().scaleY(0f).scaleX(0f).setDuration(100)
            .withEndAction {
                progressGetData.visibility = View.GONE
                cardPast.scaleY = 0f
                cardPast.scaleX = 0f
                cardPast.visibility = View.VISIBLE
                cardPast.animate().scaleY(1f).scaleX(1f).setDuration(150)
                    .start()
            }
            .start()
    }

    /**
     * Rebuilds the llAds container on each call by unregistering, clearing, inflating and
     * re-adding, so repeated loads never stack ad views.
     */
    private fun inflateAd(nativeBannerAd: NativeBannerAd?) {
        if (v == null || nativeBannerAd == null || activity == null) {
            return
        }
        // Detaches the ad from any views it was registered with earlier, before those views are
        // removed.
        nativeBannerAd.unregisterView()
        // Add the Ad view into the ad container.
        val inflater = LayoutInflater.from(activity)
        v.findViewById<NativeAdLayout>(R.id.llAds).removeAllViews()
        // Inflate the Ad view.
        val adView = inflater.inflate(
            R.layout.native_banner_ad_layout,
            v.findViewById<NativeAdLayout>(R.id.llAds),
            false
        ) as LinearLayout

        // The layout was inflated with attachToRoot false so that it can be added here, after the
        // container was cleared.
        v.findViewById<NativeAdLayout>(R.id.llAds).addView(adView)

        // Add the AdChoices icon
        val adChoicesContainer =
            adView.findViewById<RelativeLayout>(R.id.ad_choices_container)
        val adOptionsView =
            AdOptionsView(activity!!, nativeBannerAd, v.findViewById<NativeAdLayout>(R.id.llAds))
        adChoicesContainer.removeAllViews()
        // The container is cleared first so only one AdChoices view ever sits at index 0.
        adChoicesContainer.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val nativeAdTitle: TextView = adView.findViewById(R.id.native_ad_title)
        val nativeAdSocialContext: TextView =
            adView.findViewById(R.id.native_ad_social_context)
        val sponsoredLabel: TextView = adView.findViewById(R.id.native_ad_sponsored_label)
        val nativeAdIconView: AdIconView = adView.findViewById(R.id.native_icon_view)
        val nativeAdCallToAction: Button = adView.findViewById(R.id.native_ad_call_to_action)

        // Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction())
        // INVISIBLE rather than GONE keeps the button's space, so the ad layout does not shift
        // when no call to action exists.
        nativeAdCallToAction.visibility =
            if (nativeBannerAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName())
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext())
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation())

        // Register the Title and CTA button to listen for clicks.
        val clickableViews = ArrayList<View>()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)
        // Only the title and call-to-action button react to clicks; the icon view is passed
        // separately for the ad to fill.
        nativeBannerAd.registerViewForInteraction(
            adView,
            nativeAdIconView,
            clickableViews
        )
    }

    private fun init() {
        cardPast = v.findViewById(R.id.cardPast)
        edtPastLink = v.findViewById(R.id.edtPastLink)
        clAutoDownload = v.findViewById(R.id.clAutoDownload)
        switchAutoDownload = v.findViewById(R.id.switchAutoDownload)
        cardInsta = v.findViewById(R.id.cardInsta)
        cardIGTV = v.findViewById(R.id.cardIGTV)
        progressGetData = v.findViewById(R.id.progressGetData)
        // The spinner starts hidden so only the paste card shows until a request begins.
        progressGetData.visibility = View.GONE
    }

    private fun loadAds() {
        nativeBannerAd = NativeBannerAd(activity!!, "YOUR_PLACEMENT_ID")
        nativeBannerAd.setAdListener(object : NativeAdListener {
            override fun onAdClicked(ad: Ad?) {

            }

            override fun onAdLoaded(ad: Ad?) {
                try {

                    // Inflates only when the callback's ad is the one this fragment requested.
                    if (nativeBannerAd != null && nativeBannerAd == ad) {
                        inflateAd(nativeBannerAd)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onError(ad: Ad?, error: AdError?) {
                // Fall back to an AdMob banner when the native banner fails.
                try {

                    // Builds a SMART_BANNER AdView; when it loads, it replaces whatever llAds
                    // holds.
                    val adView = AdView(activity)
                    adView.setAdSize(AdSize.SMART_BANNER)

                    adView.adUnitId = "YOUR_AD_UNIT_ID"

                    adView.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            if (v != null && adView != null) {
                                v.findViewById<NativeAdLayout>(R.id.llAds).removeAllViews()
                                v.findViewById<NativeAdLayout>(R.id.llAds).addView(adView)
                            }
                        }
                    }
                    adView.loadAd(AdRequest.Builder().build())
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onLoggingImpression(ad: Ad?) {

            }

            override fun onMediaDownloaded(ad: Ad?) {

            }
        })
        nativeBannerAd.loadAd()
    }

    /**
     * The card goes INVISIBLE, not GONE, so it keeps its layout space while the spinner grows from
     * scale 0 to 1 over 150 ms in its place.
     */
    private fun showProgress() {
        cardPast.visibility = View.INVISIBLE
        progressGetData.scaleX = 0f
        progressGetData.scaleY = 0f
        progressGetData.visibility = View.VISIBLE
        progressGetData.animate().scaleY(1f).scaleX(1f).setDuration(150).start()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        v = inflater.inflate(R.layout.fragment_search_media, container, false)

        init()

        // The radius depends on the measured height, which is known only after the first layout
        // pass; the listener removes itself so this runs once. A card 120 px tall gets a radius of
        // 60, giving fully rounded ends.
        cardPast.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                cardPast.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                cardPast.radius = (cardPast.measuredHeight / 2).toFloat()
            }
        })

        // Tapping the whole row flips the switch, which in turn fires the change listener below.
        clAutoDownload.setOnClickListener { switchAutoDownload.isChecked = !switchAutoDownload.isChecked }

        val clipboardManager = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A single listener instance is created per view, so the remove call in the unchecked
        // branch matches the one added in the checked branch.
        val clipboardListener = ClipboardListener()

        switchAutoDownload.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // The global flag is written on every change, before the animation and the
                // clipboard registration run.
                Const.IS_AUTO_DOWNLOAD = isChecked
                if (isChecked) {

                    // Checking pulses the switch to 1.5x over 80 ms and back over 90 ms;
                    // unchecking below squeezes it to 0.5x over 50 ms and back.
                    button.animate().scaleY(1.5f).scaleX(1.5f).setDuration(80).withEndAction {
                        button.animate().scaleY(1f).scaleX(1f).setDuration(90).start()
                    }.start()

                    clipboardManager.addPrimaryClipChangedListener(clipboardListener)

                    // The auto-save notification is shown while auto download is on and hidden
                    // again when it is switched off.
                    DownloaderHelper.Instance()!!.showAutoSaveOnNotification(activity!!)

                } else {

                    button.animate().scaleY(0.5f).scaleX(0.5f).setDuration(50).withEndAction {
                        button.animate().scaleY(1f).scaleX(1f).setDuration(50).start()
                    }.start()

                    clipboardManager.removePrimaryClipChangedListener(clipboardListener)

                    DownloaderHelper.Instance()!!.hideAutoSaveNotification()
                }
            }
        })

        // onTouch returns false, so these cards still receive the click listeners set below.
        cardPast.setOnTouchListener(this)
        cardInsta.setOnTouchListener(this)
        cardIGTV.setOnTouchListener(this)

        cardPast.setOnClickListener {
            val clipboardManager =
                activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

            if (clipboardManager?.primaryClip != null) {

                // Only the first clip item is read. A null text becomes the string "null", which
                // fails the check below and shows "Invalid link"; an empty clipboard does nothing
                // at all.
                val item = clipboardManager.primaryClip!!.getItemAt(0)

                val pasteText = item?.text.toString()

                if (pasteText.contains("instagram")) {
                    edtPastLink.setText( Editable.Factory.getInstance().newEditable(pasteText))
                    // The link is echoed into the text field before the request is sent.
                    getMediaLinkFromServer(pasteText)
                } else {
                    Utils.Instance()!!.showToast(activity!!, "Invalid link")
                }
            }
        }

        cardInsta.setOnClickListener {
            try {
                // getLaunchIntentForPackage yields null when the package has no launch entry; any
                // exception from starting the app is reported as not installed.
                startActivity(activity?.packageManager?.getLaunchIntentForPackage("com.instagram.android"))
            } catch (e: Exception) {
                Utils.Instance()!!.showToast(activity!!, "Instagram not installed")
            }
        }

        cardIGTV.setOnClickListener {
            try {
                startActivity(activity?.packageManager?.getLaunchIntentForPackage("com.instagram.igtv"))
            } catch (e: Exception) {
                Utils.Instance()!!.showToast(activity!!, "IGTV not installed")
            }
        }

        loadAds()

        return v
    }

    /**
     * On press the card scales to 0.8 over 80 ms; moves leave it unchanged; up, cancel and every
     * other action restore it to 1 over 50 ms. Returning false lets the view's own click handling
     * run.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            v?.animate()?.apply {
                scaleX(0.8f)?.apply { scaleY(0.8f)?.setDuration(80)?.start() }
            }
        } else if (event?.action == MotionEvent.ACTION_MOVE) {
        } else {
            v?.animate()?.apply {
                scaleX(1f)?.apply { scaleY(1f)?.setDuration(50)?.start() }
            }
        }
        return false
    }
}
