/*
 * Small helpers for a file's MIME type and for short toasts, reached through Instance(), which
 * builds an instance when none exists yet.
 */
package com.dormelio.sym.utils

import android.content.Context
import android.webkit.MimeTypeMap
import android.widget.Toast

import java.io.File

class Utils {

    companion object {
        @Volatile
        private var _instance: Utils? = null
        fun Instance(): Utils? {
            if (_instance == null) {
                synchronized(Utils::class.java) {
                    _instance = Utils()
                }
            }
            return _instance
        }
    }

    /**
     * The MIME type the file's extension stands for, or null when it is unknown.
     */
    fun getMimeType(path: String): String? {
        // Only the text after the last dot counts, lowercased: "clip.MP4" is looked up as "mp4".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension.lowercase())
    }

    fun showToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
