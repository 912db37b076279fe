/*
 * Declares the two callback interfaces: ApiDelegate for media-list lookup results and
 * DownloadeDelegate for per-file, all-done and failed download events.
 */
package com.dormelio.sym.serviceHelper

import com.dormelio.sym.Model.MediaModel

import java.io.File
import java.util.ArrayList

class DelegateHelper {
    interface DownloadeDelegate {
        fun onSingleMediaDownloaded(savedFile: File)
        fun onAllMediaDownloaded()
        fun onFailed()
    }

    interface ApiDelegate {
        fun onSuccess(arrMedia: ArrayList<MediaModel>)
        fun onFailer()
    }

}
