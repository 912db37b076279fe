/*
 * Lists the files saved under the IGTVDownloader folder of external storage in a three-column
 * grid, newest first, with a full-width ad row after every ninth item. onCreateView inflates the
 * layout and runs init, which must come first because the scan's onPostExecute writes to the
 * adapter and views it sets up. A scan starts once the activity reports the permission as allowed,
 * and again on each local broadcast the fragment registers for; onDestroy unregisters it. Each
 * scan fills its own list on a background thread and swaps it into the adapter's shared list on
 * the main thread.
 */
package com.dormelio.sym.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dormelio.sym.BaseActitivy
import com.dormelio.sym.MainActivity
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.R
import com.dormelio.sym.adapter.SavedDetailAdapter
import com.dormelio.sym.utils.Utils

import java.io.File
import java.util.ArrayList
import java.util.Arrays

class SavedFragment : Fragment() {
    private lateinit var v: View;
    private lateinit var recyclerSavedList: RecyclerView;
    private lateinit var txtNoSavedMedia: TextView;
    private lateinit var adapter: SavedDetailAdapter;
    private var arrSavedModelList = ArrayList<MediaModel>();

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_saved, container, false);
        init();
        (activity as MainActivity).checkAndAskPermition(object : BaseActitivy.CheckPermissionDelegat {
            override fun onAllow() {
                getSavedMedia()
            }

        })

        val intentFilter = IntentFilter("brodcast_refrash_image_list")
        // Each broadcast with this action reruns the scan; the receiver stays registered until
        // onDestroy.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(refrashImageListBrodcast, intentFilter)
        return v
    }

    @SuppressLint("StaticFieldLeak")
    private fun getSavedMedia() {
        object : AsyncTask<Void, Void, Void>() {
            // Filled by the scan off the main thread; the adapter's list takes it in onPostExecute.
            private val arrScannedList = ArrayList<MediaModel>()

            override fun doInBackground(vararg params: Void?): Void? {
                val saveBaseDirectory = File(Environment.getExternalStorageDirectory().toString() + "/IGTVDownloader")
                if (saveBaseDirectory.exists()) {
                    // listFiles can return null, which the next check treats like an empty folder,
                    // leaving the scanned list empty.
                    val files = saveBaseDirectory.listFiles()
                    if (files != null && files.isNotEmpty()) {
                        // Newest files first
                        Arrays.sort(files) { o1: File, o2: File ->
                            when {
                                // The comparator returns -1 for the newer file, so a file modified
                                // at 200 ms sorts before one modified at 100 ms.
                                o1.lastModified() > o2.lastModified() -> -1
                                o1.lastModified() < o2.lastModified() -> +1
                                else -> 0
                            }
                        }

                        // Counts media rows added since the last ad row; for 20 files this gives 9
                        // media, ad, 9 media, ad, 2 media, which is 22 rows in all.
                        var adCount = 0;
                        files.forEach { file ->
                            if (!file.isDirectory) {
                                val mediaModel = MediaModel()
                                mediaModel.itemType = 0
                                try {
                                    // If the mime type comes back null, the !! throws before the
                                    // row is added or counted, and the catch skips just that file.
                                    val mimeType = Utils.Instance()!!.getMimeType(file.absolutePath)
                                    if (mimeType!!.contains("video")) {
                                        mediaModel.isVideo = true
                                        // A video row uses its own file as the thumbnail path,
                                        // which the adapter hands to Glide.
                                        mediaModel.imagePath = file.absolutePath
                                        mediaModel.videoPath = file.absolutePath
                                    } else {
                                        mediaModel.isVideo = false
                                        mediaModel.imagePath = file.absolutePath
                                    }
                                    arrScannedList.add(mediaModel)

                                    // An ad row follows every ninth media item
                                    adCount++;
                                    if (adCount == 9) {
                                        adCount = 0;
                                        val adModel = MediaModel()
                                        adModel.itemType = 1
                                        arrScannedList.add(adModel);
                                    }

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }

                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                // Emptied and refilled on the main thread, so a reload replaces the rows instead of
                // appending to them, and the grid is told of every change, an empty list too.
                arrSavedModelList.clear()
                arrSavedModelList.addAll(arrScannedList)
                adapter.notifyDataSetChanged()
                // The empty message and the grid swap visibility, so exactly one of them shows.
                if (arrSavedModelList.size > 0) {
                    txtNoSavedMedia.visibility = View.GONE
                    recyclerSavedList.visibility = View.VISIBLE
                } else {
                    txtNoSavedMedia.visibility = View.VISIBLE
                    recyclerSavedList.visibility = View.INVISIBLE
                }
            }
        }.execute()
    }

    private fun init() {
        recyclerSavedList = v.findViewById(R.id.recyclerSavedList)
        adapter = SavedDetailAdapter(activity!!, arrSavedModelList)
        // Three columns, matching the span of 3 returned for ad rows.
        recyclerSavedList.layoutManager = GridLayoutManager(activity!!, 3)
        recyclerSavedList.itemAnimator = DefaultItemAnimator()
        recyclerSavedList.adapter = adapter
        (recyclerSavedList.layoutManager as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Ad rows span the full width
                when (adapter.getItemViewType(position)) {
                    0 -> return 1;
                    1 -> return 3;
                }
                // Any view type other than 0 or 1 takes a single column.
                return 1;
            }
        }
        txtNoSavedMedia = v.findViewById(R.id.txtNoSavedMedia)
        // Stays hidden until onPostExecute chooses between the message and the grid.
        txtNoSavedMedia.visibility = View.GONE
    }

    private val refrashImageListBrodcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getSavedMedia();
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver added in onCreateView, so broadcasts no longer start scans
        // after the fragment is destroyed.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(refrashImageListBrodcast);
    }
}
