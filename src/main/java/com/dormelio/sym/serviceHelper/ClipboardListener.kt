/*
 * Reacts to clipboard changes while auto-download is on by reading the text of the first clip
 * item. Text without "instagram" is rejected with a toast. Any other text is sent to GetMediaList,
 * and a successful lookup hands the media list to DownloaderHelper's queue. When all downloads
 * finish, a local broadcast asks receivers to refresh the image list and a toast reports
 * completion.
 */
package com.dormelio.sym.serviceHelper

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.dormelio.sym.ApplicationClass
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.ModelList.GetMediaList
import com.dormelio.sym.utils.Const
import com.dormelio.sym.utils.Utils

import java.io.File
import java.util.ArrayList

class ClipboardListener : ClipboardManager.OnPrimaryClipChangedListener {

    override fun onPrimaryClipChanged() {
        // The flag is checked on every change, so switching it off takes effect without
        // unregistering the listener.
        if (Const.IS_AUTO_DOWNLOAD) {
            val clipboard: ClipboardManager? =
                ApplicationClass.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            if (clipboard?.primaryClip != null) {
                val item: ClipData.Item? = clipboard.primaryClip!!.getItemAt(0)
                // If the item or its text is null, toString() gives the string "null", which fails
                // the check below and shows the toast.
                var url = item?.text.toString()

                if (!url.contains("instagram")) {
                    Utils.Instance()!!
                        .showToast(ApplicationClass.context!!, "Invalid link")
                } else {
                    getMediaLinkFromServer(url)
                }
            }
        }
    }


    private fun getMediaLinkFromServer(pasteText: String) {
        GetMediaList.Instance()!!.getMediaList(pasteText, object : DelegateHelper.ApiDelegate {
            override fun onSuccess(arrMedia: ArrayList<MediaModel>) {
                addOrStartDownloading(arrMedia)
            }

            override fun onFailer() {
                Utils.Instance()!!.showToast(
                    ApplicationClass.context!!,
                    "Something went wrong please try again later"
                )
            }
        })
    }

    private fun addOrStartDownloading(arrMedia: ArrayList<MediaModel>) {
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(
            arrMedia,
            ApplicationClass.context!!,
            object : DelegateHelper.DownloadeDelegate {
                override fun onSingleMediaDownloaded(savedFile: File) {
                    Log.e("Single Media : ", savedFile.absolutePath)
                }

                override fun onAllMediaDownloaded() {
                    // The action string must match the one receivers register for, and the intent
                    // carries no extras.
                    val intent = Intent("brodcast_refrash_image_list")
                    LocalBroadcastManager.getInstance(ApplicationClass.context!!)
                        .sendBroadcast(intent)
                    Utils.Instance()!!.showToast(ApplicationClass.context!!, "Download complete")
                }

                override fun onFailed() {
                    // A failed download is only logged, so no toast appears.
                    Log.e("Failed : ", "Failed")
                }

            })
    }
}
