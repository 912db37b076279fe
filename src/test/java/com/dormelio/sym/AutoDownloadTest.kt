/*
 * Checks the auto-download switch end to end against the local server. Turning it on sets
 * Const.IS_AUTO_DOWNLOAD and posts the auto-save notification. After that, a copied link is
 * fetched and saved with no tap, and copied text that is no link is rejected. Turning it off
 * clears both, and a copied link then never reaches the server.
 */
package com.dormelio.sym

import android.app.NotificationManager
import android.support.v7.widget.SwitchCompat
import android.view.View
import com.dormelio.sym.TestSupport.copy
import com.dormelio.sym.TestSupport.launch
import com.dormelio.sym.TestSupport.media
import com.dormelio.sym.TestSupport.mediaAnswer
import com.dormelio.sym.TestSupport.requestedPaths
import com.dormelio.sym.TestSupport.savedFolder
import com.dormelio.sym.TestSupport.serve
import com.dormelio.sym.TestSupport.waitUntil
import com.dormelio.sym.serviceHelper.DownloaderHelper
import com.dormelio.sym.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AutoDownloadTest {

    @Test
    fun switchedOnCopiedLinksAreSavedWithNoTapAndSwitchedOffNothingIs() {
        val image = byteArrayOf(4, 2)
        serve(mediaAnswer(media("A1", false)), mapOf("A1" to image))
        val activity = launch()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        val autoSaveId = DownloaderHelper.Instance()!!.AUTO_SAVE_NOTI_ID

        // A tap on the row, not on the switch, is enough to turn it on.
        activity.findViewById<View>(R.id.clAutoDownload).performClick()
        assertTrue(activity.findViewById<SwitchCompat>(R.id.switchAutoDownload).isChecked)
        assertTrue(Const.IS_AUTO_DOWNLOAD)
        assertNotNull(notifications.getNotification(autoSaveId))
        copy("https://www.instagram.com/reel/A1/")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Download complete" }
        assertEquals(image.toList(), File(savedFolder(), "A1.jpg").readBytes().toList())
        copy("not a link")
        assertEquals("Invalid link", ShadowToast.getTextOfLatestToast())

        // A tap on the switch itself turns it back off.
        activity.findViewById<View>(R.id.switchAutoDownload).performClick()
        assertFalse(Const.IS_AUTO_DOWNLOAD)
        assertNull(notifications.getNotification(autoSaveId))
        // Drains the requests recorded so far, so the check below sees only those made after the
        // switch went off.
        requestedPaths()
        copy("https://www.instagram.com/p/A2/")
        assertEquals(emptyList<String>(), requestedPaths())
    }
}
