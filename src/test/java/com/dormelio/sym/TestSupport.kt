package com.dormelio.sym

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import com.dormelio.sym.Model.MediaModel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Shared by the tests and the launcher: the local API and media server, the app's start, waiting. */
object TestSupport {
    // Started when a test first serves; ServiceHelper reads the property once, when it is first made.
    val server by lazy {
        MockWebServer().apply {
            start(InetAddress.getByName("127.0.0.1"), 0)
            System.setProperty("sym.api.base", url("/api/").toString())
        }
    }

    /** The API answers [api]; GET /media/<name> answers the bytes of [files], 404 for the rest. */
    fun serve(api: MockResponse, files: Map<String, ByteArray> = emptyMap()) {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/api/igtv") api
                else files[request.path!!.removePrefix("/media/")]?.let { MockResponse().setBody(Buffer().write(it)) }
                    ?: MockResponse().setResponseCode(404)
        }
    }

    fun requestedPaths() = generateSequence { server.takeRequest(0, TimeUnit.MILLISECONDS)?.path }.toList()

    fun media(mediaId: String, isVideo: Boolean) = MediaModel().apply {
        this.mediaId = mediaId
        this.isVideo = isVideo
        imagePath = server.url("/media/$mediaId").toString()
        videoPath = imagePath
    }

    fun mediaAnswer(vararg media: MediaModel) = MockResponse().setBody(JSONObject().put("media", JSONArray(media.map {
        JSONObject().put("mediaId", it.mediaId).put("isVideo", it.isVideo).put("imagePath", it.imagePath).put("videoPath", it.videoPath)
    })).toString())

    /** Starts the app as the launcher does and allows the storage permission as the user would. */
    fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(activity).lastRequestedPermission?.let {
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        return activity
    }

    fun copy(text: String) {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    fun savedFolder() = File(Environment.getExternalStorageDirectory(), "IGTVDownloader")

    /** Runs the main thread, with the clock, until [condition] holds; fails after ten seconds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
