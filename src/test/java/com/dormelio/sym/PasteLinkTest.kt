/*
 * Covers the paste path: a copied link pasted with the paste card goes to the API, and the media
 * in its answer are downloaded into the saved folder and listed. It also checks rejected text, API
 * failures, and a screen destroyed while the fetch runs. Finally, it checks how DownloaderHelper's
 * queue treats files already saved, ids that would leave the folder, and missing media.
 */
package com.dormelio.sym

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.dormelio.sym.TestSupport.copy
import com.dormelio.sym.TestSupport.launch
import com.dormelio.sym.TestSupport.media
import com.dormelio.sym.TestSupport.mediaAnswer
import com.dormelio.sym.TestSupport.requestedPaths
import com.dormelio.sym.TestSupport.savedFolder
import com.dormelio.sym.TestSupport.serve
import com.dormelio.sym.TestSupport.server
import com.dormelio.sym.TestSupport.waitUntil
import com.dormelio.sym.serviceHelper.DelegateHelper
import com.dormelio.sym.serviceHelper.DownloaderHelper
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PasteLinkTest {
    /**
     * Distinct sizes and changing byte values, so a swapped, cut or empty file fails the byte
     * comparisons.
     */
    private val image = ByteArray(3000) { it.toByte() }
    private val video = ByteArray(70000) { (it * 7).toByte() }

    @Test
    fun pastedLinkIsFetchedAndItsMediaSavedAndListed() {
        val link = "https://www.instagram.com/p/P1/"
        serve(mediaAnswer(media("P1_1", false), media("P1_2", true)), mapOf("P1_1" to image, "P1_2" to video))
        val activity = launch()
        copy(link)
        activity.findViewById<View>(R.id.cardPast).performClick()

        // The paste puts the clipboard text in the field and shows the progress bar before any
        // answer arrives.
        assertEquals(link, activity.findViewById<EditText>(R.id.edtPastLink).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressGetData).visibility)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Download complete" }
        // The API is sent the pasted link as the "url" field of a JSON body.
        assertEquals(link, JSONObject(server.takeRequest().body.readUtf8()).getString("url"))
        // Saved names come from mediaId, with .jpg for an image and .mp4 for a video.
        assertArrayEquals(image, File(savedFolder(), "P1_1.jpg").readBytes())
        assertArrayEquals(video, File(savedFolder(), "P1_2.mp4").readBytes())
        // Nothing is left in the .temp folder once the batch is done.
        assertEquals(0, File(savedFolder(), ".temp").list()!!.size)
        waitUntil { activity.findViewById<RecyclerView>(R.id.recyclerSavedList).adapter!!.itemCount == 2 }
    }

    @Test
    fun otherTextIsRejectedAndApiFailuresSaySoAndHideTheProgress() {
        serve(MockResponse().setResponseCode(500))
        val activity = launch()
        copy("just some text")
        activity.findViewById<View>(R.id.cardPast).performClick()
        assertEquals("Invalid link", ShadowToast.getTextOfLatestToast())
        // Rejected text never reaches the server.
        assertEquals(emptyList<String>(), requestedPaths())

        // An error code and a body cut off mid-array take the same failure path.
        for (answer in listOf(MockResponse().setResponseCode(500), MockResponse().setBody("{\"media\": ["))) {
            serve(answer)
            // Cleared so the wait below sees this round's toast, not the previous round's.
            ShadowToast.reset()
            copy("https://www.instagram.com/p/P2/")
            activity.findViewById<View>(R.id.cardPast).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Something went wrong please try again later" }
            waitUntil { activity.findViewById<View>(R.id.progressGetData).visibility == View.GONE }
        }
    }

    @Test
    fun leavingTheScreenWhileTheLinkIsFetchedStillEndsTheFetch() {
        for ((answer, toast) in listOf(
            MockResponse().setResponseCode(500) to "Something went wrong please try again later",
            mediaAnswer(media("P3_1", false)) to "Download complete"
        )) {
            // The 500 ms delay in the answer's headers lets the screen be destroyed before the
            // answer lands; the toast must still follow.
            serve(answer.setHeadersDelay(500, TimeUnit.MILLISECONDS), mapOf("P3_1" to image))
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
            copy("https://www.instagram.com/p/P3/")
            screen.get().findViewById<View>(R.id.cardPast).performClick()
            screen.pause().stop().destroy()
            ShadowToast.reset()
            waitUntil { ShadowToast.getTextOfLatestToast() == toast }
        }
        assertArrayEquals(image, File(savedFolder(), "P3_1.jpg").readBytes())
    }

    @Test
    fun queueSkipsSavedFilesDropsIdsLeavingTheFolderAndGoesOnAfterAFailure() {
        // old.jpg already exists with one byte, so the queue must report it saved without asking
        // for it, and must leave its content alone.
        savedFolder().mkdirs()
        File(savedFolder(), "old.jpg").writeBytes(byteArrayOf(1))
        // Only "new" has bytes; "missing" answers 404.
        serve(MockResponse(), mapOf("new" to video))
        val saved = ArrayList<String>()
        var done = false
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(
            arrayListOf(media("old", false), media("../escape", false), media("missing", false), media("new", true)),
            RuntimeEnvironment.getApplication(),
            object : DelegateHelper.DownloadeDelegate {
                override fun onSingleMediaDownloaded(savedFile: File) {
                    saved.add(savedFile.name)
                }

                override fun onAllMediaDownloaded() {
                    done = true
                }

                override fun onFailed() {}
            })
        waitUntil { done }

        // The 404 for missing did not stop the queue, and ../escape was neither requested nor
        // written beside the folder.
        assertEquals(listOf("old.jpg", "new.mp4"), saved)
        assertEquals(listOf("/media/missing", "/media/new"), requestedPaths())
        assertArrayEquals(byteArrayOf(1), File(savedFolder(), "old.jpg").readBytes())
        assertArrayEquals(video, File(savedFolder(), "new.mp4").readBytes())
        assertFalse(File(savedFolder(), "missing.jpg").exists())
        assertFalse(File(savedFolder().parentFile, "escape.jpg").exists())
    }
}
