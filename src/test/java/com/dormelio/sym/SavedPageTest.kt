/*
 * Checks the saved page. The grid lists the saved folder newest first, marks videos, and gives
 * type 1 rows the full width. It reloads on the "brodcast_refrash_image_list" broadcast and shows
 * the empty text when nothing is left. A tap on a video row plays it in place with Jzvd, while a
 * tap on an image row starts no player.
 */
package com.dormelio.sym

import android.content.Intent
import android.graphics.SurfaceTexture
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import cn.jzvd.JZMediaSystem
import cn.jzvd.Jzvd
import com.dormelio.sym.TestSupport.launch
import com.dormelio.sym.TestSupport.savedFolder
import com.dormelio.sym.TestSupport.waitUntil
import com.dormelio.sym.adapter.SavedDetailAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavedPageTest {

    /**
     * Writes a one-byte file dated age seconds before a fixed time, so a larger age sorts it
     * further down.
     */
    private fun save(name: String, age: Long) =
        File(savedFolder(), name).apply { writeBytes(byteArrayOf(1)); setLastModified(1_700_000_000_000 - age * 1000) }

    private fun row(recycler: RecyclerView, position: Int) =
        recycler.findViewHolderForAdapterPosition(position) as SavedDetailAdapter.MyViewHolder

    /**
     * Jzvd keeps the current player in a static field, so it is released after each test.
     */
    @After
    fun release() {
        Jzvd.releaseAllVideos()
    }

    @Test
    fun savedPageListsFilesNewestFirstWithVideoMarkAndFullWidthRows() {
        savedFolder().mkdirs()
        val activity = launch()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerSavedList)
        // An empty folder shows the empty text first.
        waitUntil { activity.findViewById<View>(R.id.txtNoSavedMedia).visibility == View.VISIBLE }

        save("clip.mp4", 0)
        for (i in 1..9) save("pic$i.jpg", i.toLong())
        save("notes.unknowntype", 10)
        // Sent twice, so a reload of an already filled grid runs too; 11 rows are expected each
        // time.
        repeat(2) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("brodcast_refrash_image_list"))
            waitUntil { recycler.adapter!!.itemCount == 11 && recycler.findViewHolderForAdapterPosition(0) != null }
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txtNoSavedMedia).visibility)
        // clip.mp4, the newest file, is first and has the video mark; pic1 follows without it.
        assertEquals(View.VISIBLE, row(recycler, 0).imgVideo.visibility)
        assertEquals(View.GONE, row(recycler, 1).imgVideo.visibility)
        // Position 9 holds a type 1 row, which MediaModel marks as an ad row, and it takes all 3
        // spans of the grid.
        assertEquals(listOf(0, 1), listOf(8, 9).map { recycler.adapter!!.getItemViewType(it) })
        assertEquals(3, (recycler.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(9))

        // Once every file is deleted, the reload empties the grid as well.
        savedFolder().listFiles()!!.forEach { it.delete() }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("brodcast_refrash_image_list"))
        waitUntil { activity.findViewById<View>(R.id.txtNoSavedMedia).visibility == View.VISIBLE && recycler.childCount == 0 }
    }

    @Test
    fun tapOnSavedVideoPlaysItInPlaceAndOnImagePlaysNothing() {
        savedFolder().mkdirs()
        val video = save("clip.mp4", 0).absolutePath
        save("pic.jpg", 1)
        // Gives Robolectric's player a duration and no preparation delay for the clip, so it can
        // be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), ShadowMediaPlayer.MediaInfo(600000, 0))
        val recycler = launch().findViewById<RecyclerView>(R.id.recyclerSavedList)
        waitUntil { recycler.findViewHolderForAdapterPosition(1) != null }

        // pic.jpg, the older file, is at position 1.
        row(recycler, 1).itemView.performClick()
        assertEquals(View.GONE, row(recycler, 1).videoPlayer.visibility)
        assertNull(Jzvd.CURRENT_JZVD)

        val player = row(recycler, 0).videoPlayer
        row(recycler, 0).itemView.performClick()
        assertEquals(View.VISIBLE, player.visibility)
        assertSame(player, Jzvd.CURRENT_JZVD)
        assertEquals(video, player.jzDataSource.currentUrl)
        val media = player.mediaInterface as JZMediaSystem
        // Hands the player a surface by hand, after which it must reach the prepared state and
        // start playing.
        media.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        waitUntil { player.state == Jzvd.STATE_PREPARED && media.mediaPlayer.isPlaying }
    }
}
