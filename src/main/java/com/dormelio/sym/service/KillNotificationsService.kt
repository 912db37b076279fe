/*
 * A bare service that acts only when the user removes the app's task: it cancels the current
 * download, hides the auto-save notification, pauses briefly and then stops itself.
 */
package com.dormelio.sym.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.dormelio.sym.serviceHelper.DownloaderHelper

class KillNotificationsService : Service() {

    override fun onTaskRemoved(rootIntent: Intent) {
        DownloaderHelper.Instance()!!.cancelDownload()
        DownloaderHelper.Instance()!!.hideAutoSaveNotification()
        Thread.sleep(100)
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The system does not restart this service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
