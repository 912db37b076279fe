/*
 * Downloads a queue of photo and video media one item at a time while showing a progress
 * notification, and separately shows or hides a fixed auto-save notification.
 * AddMediaToDownloadingQueaue appends to arrMediaList. When that queue was empty, initDownloading
 * posts the notification and calls downloadMainMediaFile, which handles the head item and calls
 * itself again once that item is done, skipped or failed. The queue, the notification builder and
 * manager, and the isUpdate throttle flag are shared by all these steps, so an empty list is what
 * marks the downloader as idle.
 */
package com.dormelio.sym.serviceHelper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.dormelio.sym.ApplicationClass
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.R
import com.dormelio.sym.utils.Utils
import java.io.File

class DownloaderHelper {

    /**
     * Created by initDownloading and set back to null by cancelNotification; calls made through ?.
     * do nothing while it is null.
     */
    private var notificationManager: NotificationManagerCompat? = null
    private var mBuilder: NotificationCompat.Builder? = null

    private val CHANNEL_ID = "DownloadingMedia"
    private val NOTIFICATION_ID = 1

    /**
     * The shared queue. initDownloading hands this very list to downloadMainMediaFile, so items
     * appended while a download runs are reached by the same chain, and the head is removed only
     * after that item is finished or skipped.
     */
    private var arrMediaList: ArrayList<MediaModel> = ArrayList()

    /**
     * Throttle flag for progress updates: it is cleared when a notification is posted and set
     * again one second later, so the bar is redrawn at most about once a second.
     */
    private var isUpdate = true
    /**
     * Last percent shown; a progress callback reporting the same percent posts nothing.
     */
    private var lastValue = 0

    private var downloadId = -1

    /**
     * A separate channel and notification id from the download ones, so the auto-save notice and
     * the progress notice can be shown at the same time.
     */
    val AUTO_SAVE_CHANNEL_ID = "autosave_channel"
    val AUTO_SAVE_NOTI_ID = 2

    internal var autoSavenotiManagerMain: NotificationManagerCompat? = null
    internal var autoSavenotiBuilderMain: NotificationCompat.Builder? = null

    companion object {
        @Volatile
        private var _instance: DownloaderHelper? = null
        /**
         * Returns the shared instance, creating it on the first call.
         */
        fun Instance(): DownloaderHelper? {
            if (_instance == null) {
                synchronized(DownloaderHelper::class.java) {
                    _instance = DownloaderHelper()
                }
            }
            return _instance
        }
    }

    /**
     * Processes the head of mediaList. The target path is IGTVDownloader/<mediaId>.mp4 or .jpg
     * under external storage, and the file is written to .temp first. Every path ends by removing
     * the head and calling itself again, either at once (skipped or already present) or from the
     * download callbacks, until an empty list reaches the final else branch.
     */
    private fun downloadMainMediaFile(
        context: Context,
        mediaList: ArrayList<MediaModel>,
        delegate: DelegateHelper.DownloadeDelegate?
    ) {
        if (mediaList.size > 0) {
            val model = mediaList[0]
            // Uses videoPath for videos and imagePath otherwise; the chosen one must be non-null
            // or this line throws.
            val mediaPath: String = if (model.isVideo) model.videoPath!! else model.imagePath!!
            val downloadDirectory = File(Environment.getExternalStorageDirectory().toString() + "/IGTVDownloader")
            if (!downloadDirectory.exists()) {
                downloadDirectory.mkdir()
            }
            val downloadTempDirectory = File(downloadDirectory, "/.temp")
            if (!downloadTempDirectory.exists()) {
                downloadTempDirectory.deleteRecursively()
                downloadTempDirectory.mkdir()
            }

            // An empty id is replaced by the current time in milliseconds so the item still gets a
            // file name; the id itself must not be null.
            if (model.mediaId!!.isEmpty()) {
                model.mediaId = System.currentTimeMillis().toString()
            }
            val fileName = model.mediaId!! + if (model.isVideo) ".mp4" else ".jpg"

            val originalFile = File(downloadDirectory, fileName)
            // Rejects names that would leave the folder. A mediaId such as "../x" gives a
            // canonical parent other than the folder, so that item is dropped and the next one is
            // started without downloading.
            if (!isDirectChild(downloadDirectory, originalFile) ||
                !isDirectChild(downloadTempDirectory, File(downloadTempDirectory, fileName))
            ) {
                mediaList.removeAt(0)
                resetNotificationProgress()
                downloadMainMediaFile(context, mediaList, delegate)
                return
            }
            // A file already in place is reported to the delegate as downloaded and is not fetched
            // again.
            if (originalFile.exists()) {
                if (delegate != null) {
                    delegate.onSingleMediaDownloaded(originalFile)
                }
                mediaList.removeAt(0)
                resetNotificationProgress()
                downloadMainMediaFile(context, mediaList, delegate)
                return
            }
            // The file is downloaded into the hidden temp folder and moved into place once complete
            downloadId = PRDownloader.download(mediaPath, downloadTempDirectory.absolutePath, fileName)
                .build()
                .setOnStartOrResumeListener {

                }
                .setOnPauseListener {
                }
                .setOnCancelListener {
                }
                .setOnProgressListener { progress ->
                    val progressPercent = (100 * progress.currentBytes / progress.totalBytes).toInt()
                    // Example: 512 of 2048 bytes gives 100 * 512 / 2048 = 25. The multiplication
                    // happens before the division, so the result is a whole percent rather than a
                    // rounded-down zero.
                    if (lastValue != progressPercent) {
                        if (isUpdate) {
                            isUpdate = false
                            lastValue = progressPercent
                            // The count includes the item currently being downloaded, because the
                            // head is removed only after it finishes.
                            val title = "IGTV Downloader Pending : " + mediaList.size
                            mBuilder?.setContentTitle(title)
                            mBuilder?.setProgress(100, progressPercent, false)
                            notificationManager?.notify(NOTIFICATION_ID, mBuilder!!.build())

                            // Re-enables updates after one second; Handler() binds to the calling
                            // thread's Looper.
                            Handler().postDelayed({ isUpdate = true }, 1000)
                        }
                    }
                }.start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        // Handles only a temp file that exists. After the move, the media scanner
                        // is given the new path so the file enters the media store.
                        val tempFile = File(downloadTempDirectory, fileName)
                        if (tempFile.exists()) {
                            // A file that can't be moved into place counts as a failed download.
                            if (!tempFile.renameTo(originalFile)) {
                                onError(null)
                                return
                            }
                            MediaScannerConnection.scanFile(
                                context,
                                arrayOf<String>(originalFile.absolutePath),
                                null
                            ) { path, uri -> }
                            if (tempFile.exists()) {
                                tempFile.delete()
                            }
                            // The finished item is still at the head here, so the delegate is told
                            // about it before it is removed and the next item is started.
                            if (mediaList.size > 0) {
                                if (delegate != null) {
                                    delegate.onSingleMediaDownloaded(originalFile)
                                }
                                mediaList.removeAt(0)
                                resetNotificationProgress()
                                downloadMainMediaFile(context, mediaList, delegate)
                            } else {
                                resetNotificationProgress()
                                mBuilder?.setContentText("Download complete")?.setProgress(0, 0, false)
                                notificationManager?.notify(NOTIFICATION_ID, mBuilder!!.build())
                                Handler().postDelayed({ cancelNotification() }, 100)
                                if (delegate != null) {
                                    delegate.onAllMediaDownloaded()
                                }
                                Utils.Instance()!!.showToast(context, "Download complete")
                            }
                        }
                        // Re-enables progress updates for the next item, whichever branch ran.
                        isUpdate = true
                    }

                    override fun onError(error: com.downloader.Error?) {
                        isUpdate = true
                        // A failed item is dropped and the chain moves on, so one failing URL does
                        // not stop the rest of the queue.
                        if (mediaList.size > 0) {
                            mediaList.removeAt(0)
                            downloadMainMediaFile(context, mediaList, delegate)
                        } else {
                            resetNotificationProgress()
                            Handler().postDelayed({ cancelNotification() }, 100)
                            if (delegate != null) {
                                delegate.onAllMediaDownloaded()
                            }
                        }
                    }
                })
        } else {
            // Empty queue: this shows "Download complete" with the bar removed, cancels the
            // notification 100 ms later and tells the delegate that all items are done.
            resetNotificationProgress()
            mBuilder?.setContentText("Download complete")?.setProgress(0, 0, false)
            notificationManager?.notify(NOTIFICATION_ID, mBuilder!!.build())
            Handler().postDelayed({ cancelNotification() }, 100)
            if (delegate != null) {
                delegate.onAllMediaDownloaded()
            }
            Utils.Instance()!!.showToast(context, "Download complete")
        }
    }

    /**
     * Compares canonical paths, so "." and ".." parts and symbolic links are resolved before
     * checking that the file's parent is exactly the folder.
     */
    private fun isDirectChild(folder: File, file: File): Boolean {
        return file.canonicalFile.parentFile == folder.canonicalFile
    }

    /**
     * Called only when the queue has just become non-empty. It creates the channel on Android 8.0
     * and later, posts an ongoing notification at 0 of 100, then starts the chain on arrMediaList.
     */
    private fun initDownloading(context: Context, downloadeDelegate: DelegateHelper.DownloadeDelegate?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = ApplicationClass.context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                "IGTV AutoSaver - On", NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }

        mBuilder = NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Downloading...")
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setProgress(100, 0, false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        mBuilder?.setOngoing(true)
        notificationManager = NotificationManagerCompat.from(ApplicationClass.context!!)
        notificationManager?.notify(NOTIFICATION_ID, mBuilder!!.build())

        downloadMainMediaFile(context, arrMediaList, downloadeDelegate)
    }

    /**
     * Called before each next item. With three items left, the title reads "IGTV Downloader
     * Pending : 3" and the bar goes back to 0.
     */
    private fun resetNotificationProgress() {
        val title = "IGTV Downloader Pending : " + arrMediaList.size
        mBuilder?.setContentTitle(title)
        mBuilder?.setProgress(100, 0, false)
        notificationManager?.notify(NOTIFICATION_ID, mBuilder!!.build())

        Handler().postDelayed({ isUpdate = true }, 1000)
        // This is set at once as well as after the delay, so the first progress callback of the
        // next item can already update the bar.
        isUpdate = true
    }

    /**
     * Acts only while a download notification exists. Dropping the builder and manager makes later
     * ?. calls on them do nothing until initDownloading creates new ones.
     */
    private fun cancelNotification() {
        if (notificationManager != null) {
            notificationManager?.cancel(NOTIFICATION_ID)
            notificationManager = null
            mBuilder = null
        }
    }

    /**
     * A non-empty queue means a chain is already running and will reach the new items, so they are
     * only appended; an empty queue starts a new chain.
     */
    fun AddMediaToDownloadingQueaue(
        arrNewMediaList: ArrayList<MediaModel>,
        context: Context,
        downloadeDelegate: DelegateHelper.DownloadeDelegate?
    ) {
        if (arrMediaList.size > 0) {
            arrMediaList.addAll(arrNewMediaList)
        } else {
            arrMediaList.addAll(arrNewMediaList)
            initDownloading(context, downloadeDelegate)
        }
    }

    /**
     * Stops all PRDownloader requests and removes the progress notification along with its builder
     * and manager.
     */
    fun cancelDownload() {
        PRDownloader.cancelAll()
        // Otherwise the cancelled media stay queued and no later download starts.
        arrMediaList.clear()
        cancelNotification()
    }

    /**
     * Does nothing when the auto-save notification is not shown; otherwise it cancels the notice
     * and drops its builder and manager.
     */
    fun hideAutoSaveNotification() {
        if (autoSavenotiManagerMain != null) {
            autoSavenotiManagerMain?.cancel(AUTO_SAVE_NOTI_ID)
            autoSavenotiManagerMain = null
            autoSavenotiBuilderMain = null
        }
    }

    /**
     * Posts an ongoing, non-auto-cancelling notice on its own channel. Calling this again replaces
     * the notice with the same id rather than adding a second one.
     */
    fun showAutoSaveOnNotification(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = ApplicationClass.context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                AUTO_SAVE_CHANNEL_ID,
                "IGTV AutoSaver - On", NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }

        autoSavenotiBuilderMain = NotificationCompat.Builder(context, AUTO_SAVE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("IGTV AutoSaver - On").setContentText("Copy link and download will start automatically")
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        autoSavenotiBuilderMain?.setOngoing(true)
        autoSavenotiManagerMain = NotificationManagerCompat.from(ApplicationClass.context!!)
        autoSavenotiManagerMain?.notify(AUTO_SAVE_NOTI_ID, autoSavenotiBuilderMain!!.build())
    }
}
