/*
 * Fetches the media of a post from the API off the main thread and turns the JSON answer into
 * MediaModel objects. getMediaList posts {"url": link} through ServiceHelper's media service
 * inside an AsyncTask. It parses the "media" array in doInBackground and hands the list, or a
 * failure, to the delegate in onPostExecute. GetMediaList.Instance() builds an instance when none
 * exists yet.
 */
package com.dormelio.sym.ModelList

import android.annotation.SuppressLint
import android.os.AsyncTask

import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.serviceHelper.DelegateHelper
import com.dormelio.sym.serviceHelper.ServiceHelper

import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

import java.util.ArrayList

class GetMediaList {

    companion object {
        @Volatile
        private var _instance: GetMediaList? = null
        fun Instance(): GetMediaList? {
            if (_instance == null) {
                synchronized(GetMediaList::class.java) {
                    _instance = GetMediaList()
                }
            }
            return _instance
        }
    }

    /**
     * Asks the API for the media of the post at link. The request runs in the background and the
     * delegate is told on the main thread: onFailer for an error code, no answer or a bad answer.
     */
    @SuppressLint("StaticFieldLeak")
    fun getMediaList(link: String, delegate: DelegateHelper.ApiDelegate) {
        object : AsyncTask<Void, Void, ArrayList<MediaModel>?>() {
            override fun doInBackground(vararg params: Void?): ArrayList<MediaModel>? {
                try {
                    val body = RequestBody.create(
                        MediaType.parse("application/json"),
                        JSONObject().put("url", link).toString()
                    )
                    // execute() blocks until the answer arrives, which is allowed here because
                    // doInBackground runs on a worker thread.
                    val response = ServiceHelper.Instance()!!.mediaService.getMedia(body).execute()
                    if (!response.isSuccessful) {
                        return null
                    }
                    // A body that is not an object with a "media" array, such as the cut-off
                    // "{"media": [", throws and lands in the catch, so the delegate hears
                    // onFailer.
                    val arrJsonMedia = JSONObject(response.body()!!.string()).getJSONArray("media")
                    val arrMedia = ArrayList<MediaModel>()
                    for (i in 0 until arrJsonMedia.length()) {
                        val jsonMedia = arrJsonMedia.getJSONObject(i)
                        val mediaModel = MediaModel()
                        // Missing keys fall back to "" and false: an entry with only "mediaId":
                        // "A" gives a model with id "A", isVideo false and empty paths.
                        mediaModel.mediaId = jsonMedia.optString("mediaId")
                        mediaModel.isVideo = jsonMedia.optBoolean("isVideo")
                        mediaModel.imagePath = jsonMedia.optString("imagePath")
                        mediaModel.videoPath = jsonMedia.optString("videoPath")
                        arrMedia.add(mediaModel)
                    }
                    return arrMedia
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }

            override fun onPostExecute(result: ArrayList<MediaModel>?) {
                super.onPostExecute(result)
                if (result == null) {
                    delegate.onFailer()
                } else {
                    delegate.onSuccess(result)
                }
            }
        }.execute()
    }
}
