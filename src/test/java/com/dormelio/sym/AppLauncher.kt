package com.dormelio.sym

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The README's start: launches MainActivity in Robolectric as the launcher would, allows the storage
 * permission as the user would, and, given -Dsym.clip, copies that text and taps the paste card. It
 * prints what the screen shows and saves target/screen.png. Not a test: the default run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        val activity = TestSupport.launch()
        System.getProperty("sym.clip")?.let {
            TestSupport.copy(it)
            activity.findViewById<View>(R.id.cardPast).performClick()
        }
        // Runs the main thread for a while, so that answers, downloads and the saved page's reload land.
        val until = System.currentTimeMillis() + (if (System.getProperty("sym.clip") == null) 1000 else 15000)
        while (System.currentTimeMillis() < until && ShadowToast.getTextOfLatestToast() != "Download complete") {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(100) }

        for (fragment in activity.supportFragmentManager.fragments) {
            println("== page " + fragment.javaClass.simpleName)
            print(fragment.view ?: continue, "")
        }
        println("== latest toast: " + ShadowToast.getTextOfLatestToast())
        println("== saved files: " + TestSupport.savedFolder().listFiles()
            ?.filter { it.isFile }?.map { it.name + " (" + it.length() + " bytes)" })

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: " + File("target/screen.png").absolutePath)
    }

    private fun print(view: View, indent: String) {
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else "-"
        val text = if (view is TextView) " \"" + view.text + "\"" else ""
        val shown = when (view.visibility) { View.VISIBLE -> "visible"; View.INVISIBLE -> "invisible"; else -> "gone" }
        println(indent + view.javaClass.simpleName + " #" + id + text + " " + shown)
        if (view is ViewGroup && view.visibility != View.GONE) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }

}
