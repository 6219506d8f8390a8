package com.fenmeren.xboxOneController

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (README), not a test: Robolectric starts App and the manifest's launcher activity as
 * Android starts them; the texts on the screen are printed and, where native graphics runs
 * (-Drobolectric.graphicsMode=NATIVE, linux x86_64), the screen is saved to target/screens/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = launcher().get()
        pump(500)
        val root = activity.window.decorView
        root.all<TextView>().filter { it.isShown && it.text.isNotEmpty() }.forEach { println("screen: ${it.text}") }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/launcher.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to ${file.absolutePath}")
    }
}
