/*
 * Shared helpers for rendering a view into a bitmap, reading screen size and density, building
 * rounded GradientDrawables, and storing images under the app's files directory. dtext turns a
 * number of seconds into a short text built from localized unit letters. The directory getters and
 * dtext go through APP.instance, so they need the application object to be set before they are
 * used.
 */
package com.lanterix.todo.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.view.WindowManager

import com.lanterix.todo.APP
import com.lanterix.todo.R

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.ceil

object Util {
    /**
     * The bitmap matches the view's current width and height, so the view must already be laid
     * out; a zero size makes createBitmap throw.
     */
    fun loadBitMapFromView(v: View): Bitmap {
        val bitmap = Bitmap.createBitmap(
            v.width,
            v.height,
            Bitmap.Config.ARGB_8888
        )
        val c = Canvas(bitmap)
        // Shifts by the scroll offset so the part of the content that is currently scrolled into
        // view lands at the bitmap's origin.
        c.translate(-v.scrollX.toFloat(), -v.scrollY.toFloat())
        v.draw(c)
        return bitmap
    }

    fun size(context: Context): Size {
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        // Pixel size of the default display as reported by its metrics.
        windowManager.defaultDisplay.getMetrics(outMetrics)
        val width = outMetrics.widthPixels
        val height = outMetrics.heightPixels
        return Size(width, height)
    }

    fun dpTopx(dp: Float, context: Context): Float {
        // The extra 0.5 makes a later toInt() round to nearest rather than truncate; for example
        // 13 dp at density 2.75 gives 35.75 + 0.5 = 36.25, which becomes 36.
        return dp * context.resources.displayMetrics.density + 0.5f
    }

    /**
     * GradientDrawable
     */
    fun roundDrawable(
        rdius: Float,
        color: Int,
        isSolid: Boolean,
        strokeWidth: Int
    ): GradientDrawable {
        // Each corner takes an x and a y radius, so eight equal values give four even corners.
        val radius = floatArrayOf(
            rdius, rdius, rdius, rdius,
            rdius, rdius, rdius, rdius
        )
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadii = radius
        // When isSolid is false only the outline shows, since the stroke below always uses color.
        gradientDrawable.setColor(if (isSolid) color else Color.TRANSPARENT)
        gradientDrawable.setStroke(strokeWidth, color)
        return gradientDrawable
    }

    /**
     * On each access, creates the img folder under filesDir if it is missing and returns its
     * absolute path with no trailing slash.
     */
    val imgDir: String get() {
        val dir = APP.instance!!.filesDir
        val path = dir.absolutePath + "/img"
        val file = File(path)
        if (!file.exists()) {
            println("create img path success: ${file.mkdir()}")
        }
        return path
    }


    /**
     * Works the same way as imgDir, for a sound folder.
     */
    val soundDir: String get() {
        val dir = APP.instance!!.filesDir
        val path = dir.absolutePath + "/sound"
        val file = File(path)
        if (!file.exists()) {
            println("create img path success: ${file.mkdir()}")
        }
        return path
    }


    fun saveImg(bmp: Bitmap, dir: String, name: String) {
        val dirFile = File(dir)
        // The directory is not created here; the imgDir and soundDir getters create their folders
        // when read. An existing file with the same name is overwritten.
        val file = File(dirFile, name)
        try {
            FileOutputStream(file).use { fos ->
                // JPEG drops alpha. Errors are only printed, so the caller cannot tell if the save
                // failed. use closes the stream on an error too.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * The argument is a file path. The result is null when the file is missing or when
     * BitmapFactory cannot decode it, and the stream is closed in every case.
     */
    fun img(url: String): Bitmap? {
        var fis: FileInputStream? = null
        var bitmap: Bitmap? = null
        try {
            fis = FileInputStream(url)
            bitmap = BitmapFactory.decodeStream(fis)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } finally {
            try {
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return bitmap
    }

    fun dtext(d: Double): String {
        // Seconds are rounded up and each limit is inclusive. For example, 60 gives 60s, 61 gives
        // 1m, and 3600 gives 60m; the leftover seconds are dropped by integer division.
        val i = ceil(d).toInt()

        if (i <= 60) {//0-60s
            return "$i${APP.instance!!.getString(R.string.abb_s)}"
        } else if (i <= 3600) {//1m-60m
            val minutes = (i / 60)
            return "$minutes${APP.instance!!.getString(R.string.abb_m)}"

        } else if (i <= 86400) {//1h-24h
            // For example, 3661 gives 1h1m and 3630 gives 1h0m, since rest is 30 but minutes is 0.
            val hours = (i / 3600)
            val rest = (i % 3600)
            val minutes = (rest / 60)
            return if (rest != 0) {
                "${hours}${APP.instance!!.getString(R.string.abb_h)}${minutes}${APP.instance!!.getString(R.string.abb_m)}"
            } else {
                "${hours}${APP.instance!!.getString(R.string.abb_h)}"
            }
        }
        //1d-
        val days = (i / 86400)
        // As in the hour case, only rest is tested, so 90000 gives 1d1h while 86430 gives 1d0h.
        val rest = (i % 86400)
        val hours = (rest / 3600)
        return if (rest == 0) {
            "${days}${APP.instance!!.getString(R.string.abb_d)}"
        } else {
            "${days}${APP.instance!!.getString(R.string.abb_d)}${hours}${APP.instance!!.getString(R.string.abb_h)}"
        }

    }
}
