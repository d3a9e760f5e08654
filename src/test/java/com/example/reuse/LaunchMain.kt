/*
 * Renders the app once under Robolectric's native graphics and saves a screenshot, driven only by
 * system properties.
 */
package com.example.reuse

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command, not a test: Robolectric hosts MainActivity (with ReUseApplication
 * from the manifest), optionally with the deep link given as -Dlink=..., lets it settle and writes
 * a PNG of the screen to -Dpng=... (default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchMain {
    @Test
    fun launch() {
        val intent = Intent(Intent.ACTION_MAIN)
        // A missing or blank link keeps the plain MAIN launch; otherwise the intent becomes a VIEW
        // of that URI.
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Forty rounds of 250 ms looper time plus 50 ms real sleep give 10 s of app time and about
        // 2 s of wall time for loading to finish.
        repeat(40) { ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS); Thread.sleep(50) }
        val view = controller.get().window.decorView
        // The bitmap matches the decor view's size after setup, and the view draws into it through
        // a plain Canvas.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("png") ?: "target/screen.png").absoluteFile
        // Creates missing parent folders, so the default target/screen.png works even when target
        // does not exist yet.
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $out")
    }
}
