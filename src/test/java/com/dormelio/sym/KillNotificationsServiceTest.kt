/*
 * Checks that KillNotificationsService.onTaskRemoved stops a running download, removes its partial
 * file and every notification, and leaves DownloaderHelper's queue free for the next batch.
 */
package com.dormelio.sym

import android.app.NotificationManager
import android.content.Intent
import com.dormelio.sym.TestSupport.media
import com.dormelio.sym.TestSupport.savedFolder
import com.dormelio.sym.TestSupport.serve
import com.dormelio.sym.TestSupport.server
import com.dormelio.sym.TestSupport.waitUntil
import com.dormelio.sym.service.KillNotificationsService
import com.dormelio.sym.serviceHelper.DownloaderHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KillNotificationsServiceTest {

    @Test
    fun removingTheTaskCancelsTheDownloadAndHidesNotifications() {
        val context = RuntimeEnvironment.getApplication()
        // Only starts the server and clears its record; the dispatcher below replaces this answer.
        serve(MockResponse())
        // The file arrives slowly, so the task is removed while it downloads.
        server.dispatcher = object : Dispatcher() {
            // 1,000,000 bytes at 8192 per 100 ms take about 12 seconds, longer than waitUntil's
            // ten, so the file cannot finish within the test.
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(Buffer().write(ByteArray(1_000_000))).throttleBody(8192, 100, TimeUnit.MILLISECONDS)
        }
        DownloaderHelper.Instance()!!.showAutoSaveOnNotification(context)
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(arrayListOf(media("big", true)), context, null)
        // Downloads are written under .temp first; this file growing shows the download has begun.
        val partial = File(savedFolder(), ".temp/big.mp4")
        waitUntil { partial.length() > 0 }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Two notifications: the auto-save one and one posted for the running download.
        assertEquals(2, notifications.size())

        Robolectric.setupService(KillNotificationsService::class.java).onTaskRemoved(Intent())
        waitUntil { !partial.exists() }
        assertEquals(0, notifications.size())
        // Only .temp is left: the partial file was not moved out as big.mp4.
        assertEquals(listOf(".temp"), savedFolder().list()!!.toList())

        // The cancelled batch leaves the queue, so a later one starts.
        serve(MockResponse(), mapOf("next" to byteArrayOf(5)))
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(arrayListOf(media("next", false)), context, null)
        waitUntil { File(savedFolder(), "next.jpg").exists() }
    }
}
