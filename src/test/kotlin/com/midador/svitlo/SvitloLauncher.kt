package com.midador.svitlo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Starts the app as Android would here (README): the schedule stand-in on this machine, the manifest's start-up
// provider that Robolectric leaves uncreated, then MainActivity; prints the first screen and saves a screenshot.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SvitloLauncher {
    @Test
    fun start() {
        println("Schedule stand-in at " + standIn.url)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.midador.svitlo.androidx-startup")
        val activity = launchApp().get()
        idleMain(1000)
        activity.texts().forEach { println(it) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
