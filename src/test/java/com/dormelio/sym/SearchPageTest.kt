/*
 * Checks the search page's app cards and ad banner. The Instagram and IGTV cards start the app's
 * launcher activity when one is found, and otherwise only toast that the app is not installed. The
 * banner stays empty with no ad, shows the native ad when it fills, and falls back to an AdView
 * when only that fills.
 */
package com.dormelio.sym

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import com.dormelio.sym.TestSupport.launch
import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeBannerAd
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchPageTest {

    /**
     * Both fill flags are reset after each test, so the next test starts with no ad filling.
     */
    @After
    fun noFill() {
        NativeBannerAd.fill = false
        AdView.fill = false
    }

    @Test
    fun appCardsLaunchTheInstalledAppElseSayItIsNotInstalled() {
        val activity = launch()
        activity.findViewById<View>(R.id.cardInsta).performClick()
        assertEquals("Instagram not installed", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.cardIGTV).performClick()
        assertEquals("IGTV not installed", ShadowToast.getTextOfLatestToast())
        // Neither failed tap started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)

        val instagram = ComponentName("com.instagram.android", "com.instagram.android.Main")
        val packageManager = shadowOf(activity.packageManager)
        packageManager.addActivityIfNotPresent(instagram)
        // A launcher filter for Instagram's main activity is what lets the card find an app to
        // start.
        packageManager.addIntentFilterForActivity(instagram, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.findViewById<View>(R.id.cardInsta).performClick()
        assertEquals(instagram, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun adBannerShowsTheNativeAdElseTheFallbackOnceLoaded() {
        // With no fill, the banner is left with no child.
        assertEquals(0, launch().findViewById<NativeAdLayout>(R.id.llAds).childCount)

        NativeBannerAd.fill = true
        val nativeAd = launch().findViewById<NativeAdLayout>(R.id.llAds).getChildAt(0)
        assertEquals("Advertiser", nativeAd.findViewById<TextView>(R.id.native_ad_title).text)
        assertEquals(View.VISIBLE, nativeAd.findViewById<View>(R.id.native_ad_call_to_action).visibility)
        // The AdChoices view is put into its container.
        assertTrue(nativeAd.findViewById<android.view.ViewGroup>(R.id.ad_choices_container).getChildAt(0) is AdOptionsView)

        NativeBannerAd.fill = false
        AdView.fill = true
        val ads = launch().findViewById<NativeAdLayout>(R.id.llAds)
        assertEquals(1, ads.childCount)
        assertTrue(ads.getChildAt(0) is AdView)
    }
}
