/*
 * Base activity that applies the stored locale, a notch-dependent theme, a black status bar and a
 * fixed display density. attachBaseContext runs first and wraps the incoming context with a Locale
 * built from the Prefs locale value. onCreate picks the theme from the remembered notch flag
 * before super.onCreate. On Android P and later it then checks the window insets once, saves the
 * flag and recreates the activity if the flag changed. It ends by forcing densityDpi on this
 * activity's resources.
 */
package com.lanterix.todo.main

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.lanterix.todo.LocalManageUtil
import com.lanterix.todo.R
import com.lanterix.todo.preference.Prefs
import java.util.Locale

open class HAppCompatActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        // The !! throws if the context is null. Prefs is read from the incoming context because
        // this activity's own base context is not attached until super returns.
        super.attachBaseContext(LocalManageUtil.setLocal(newBase!!, Locale(Prefs(newBase).locale)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the window lay out into the cutout area on the short screen edges.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // setTheme has to come before super.onCreate so views inflate with it; the flag read here
        // is the one saved by the insets listener below on an earlier run.
        if (Prefs.instance.isNotchScreen) setTheme(R.style.TitleAppTheme)
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Detect a notch once, remember it and recreate with the matching theme if it changed
            window.decorView.setOnApplyWindowInsetsListener {v, insets ->
                val isNotch = (insets?.displayCutout?.safeInsetTop ?: 0) != 0
                if (isNotch != Prefs.instance.isNotchScreen) {
                    Prefs.instance.isNotchScreen = isNotch
                    recreate()
                }
                // The listener removes itself after the first inset pass, so the check runs once
                // per created activity.
                window.decorView.setOnApplyWindowInsetsListener(null)
                // Hands the insets to the view's default handling so layout still receives them.
                v.onApplyWindowInsets(insets)
            }
        }

        // The status bar colour only applies with translucent status cleared and system bar
        // backgrounds drawn, hence these two flags before setting the colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.statusBarColor = Color.BLACK;

        setDefaultDisplay()
    }

    /**
     * Reads both the app-area and real screen metrics, logs them, and returns the app-area dpi.
     */
    private fun getDefaultDisplayDensity(): Int {
        val metrics = DisplayMetrics()
        val metrics2 = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        windowManager.defaultDisplay.getRealMetrics(metrics2)
        println("density: ${metrics.density}, dpi: ${metrics.densityDpi}, scale: ${metrics.scaledDensity}")
        println("density2: ${metrics2.density}, dpi: ${metrics2.densityDpi}, scale: ${metrics2.scaledDensity}")
        return metrics.densityDpi
    }

    private fun setDefaultDisplay() {
        val configuration = resources.configuration
        // 1.375 * 320 evaluates to 440.0 and becomes 440, so resources resolved afterwards in this
        // activity scale to 440 dpi whatever the device reports.
        configuration.densityDpi = (1.375 * 320).toInt()
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
