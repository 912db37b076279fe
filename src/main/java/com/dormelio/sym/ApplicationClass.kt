package com.dormelio.sym

import android.app.Application
import android.content.Context

class ApplicationClass : Application() {

    override fun onCreate() {
        super.onCreate()
        // Read by the parts that outlive a screen, such as ClipboardListener and DownloaderHelper.
        context = this
    }

    companion object {
        var context: Context? = null
    }
}
