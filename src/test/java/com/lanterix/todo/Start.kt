/*
 * Launches MainActivity under Robolectric at a 360x640 dp screen with native graphics, runs the
 * main looper for a second, then prints the visible text of the view tree and saves a picture of
 * the decor view. main runs this test class through JUnitCore, so it works as a plain program that
 * prints failure traces and reports the result as its exit code.
 */
package com.lanterix.todo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanterix.todo.main.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * The start of the app on its host: Robolectric creates APP from the manifest and launches the
 * launcher activity MainActivity; the screen's text is printed and its picture written to
 * target/start.png. Run with `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets every message posted to the main looper within the next second run first, so views
        // filled in by delayed or posted work are read in their final state.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName} ==")
        show(root)
        // createBitmap throws on a width or height of 0, which an unlaid-out decor view would
        // have, so each side is kept at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // FileOutputStream cannot create a file in a missing directory, so target is created
        // first.
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/start.png")
    }

    /**
     * Walks the tree depth first in child order; an INVISIBLE or GONE view is skipped together
     * with its whole subtree.
     */
    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // Exits 0 only when the test passed; exitProcess also ends the JVM if threads are left
    // running.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
