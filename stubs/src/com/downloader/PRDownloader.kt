// Stand-in for the PRDownloader library, which no registry serves: only the members the app calls.
// It downloads for real through OkHttp into dirPath/fileName, reports progress from Content-Length
// and calls every listener on the main thread; cancelAll() stops the transfers and deletes their
// partial files.
package com.downloader

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * start() files the request in running under a fresh id, dropped in finally, and a pooled thread
 * streams the response into the file. cancel() sets the flag and aborts the OkHttp call, so the
 * transfer throws; the catch deletes the file and posts onCancel, not onError. A cancel made
 * before the call exists takes effect once the call is built.
 */
object PRDownloader {
    internal val client = OkHttpClient()
    internal val executor = Executors.newCachedThreadPool()
    internal val running = ConcurrentHashMap<Int, DownloadRequest>()
    internal val lastId = AtomicInteger()

    fun download(url: String, dirPath: String, fileName: String): DownloadRequestBuilder {
        return DownloadRequestBuilder(url, dirPath, fileName)
    }

    fun cancelAll() {
        running.values.forEach { it.cancel() }
    }
}

class DownloadRequestBuilder(private val url: String, private val dirPath: String, private val fileName: String) {
    fun build() = DownloadRequest(url, dirPath, fileName)
}

class Progress(val currentBytes: Long, val totalBytes: Long)

class Error(val message: String?)

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}

class DownloadRequest(private val url: String, private val dirPath: String, private val fileName: String) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var onStartOrResume: () -> Unit = {}
    private var onCancel: () -> Unit = {}
    private var onProgress: (Progress) -> Unit = {}
    @Volatile private var call: Call? = null
    @Volatile private var cancelled = false

    fun setOnStartOrResumeListener(listener: () -> Unit) = apply { onStartOrResume = listener }

    // A transfer here is never paused, so this listener is never called.
    fun setOnPauseListener(listener: () -> Unit) = this

    fun setOnCancelListener(listener: () -> Unit) = apply { onCancel = listener }

    fun setOnProgressListener(listener: (Progress) -> Unit) = apply { onProgress = listener }

    fun start(listener: OnDownloadListener): Int {
        val id = PRDownloader.lastId.incrementAndGet()
        PRDownloader.running[id] = this
        PRDownloader.executor.execute {
            val file = File(dirPath, fileName)
            try {
                mainHandler.post(onStartOrResume)
                call = PRDownloader.client.newCall(Request.Builder().url(url).build())
                if (cancelled) call!!.cancel()
                call!!.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP " + response.code() + " for " + url)
                    val body = response.body()!!
                    val totalBytes = body.contentLength()
                    var currentBytes = 0L
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        val input = body.byteStream()
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            currentBytes += count
                            if (totalBytes > 0) {
                                val progress = Progress(currentBytes, totalBytes)
                                mainHandler.post { onProgress(progress) }
                            }
                        }
                    }
                }
                mainHandler.post { listener.onDownloadComplete() }
            } catch (e: IOException) {
                file.delete()
                if (cancelled) mainHandler.post(onCancel) else mainHandler.post { listener.onError(Error(e.message)) }
            } finally {
                PRDownloader.running.remove(id)
            }
        }
        return id
    }

    fun cancel() {
        cancelled = true
        call?.cancel()
    }
}
