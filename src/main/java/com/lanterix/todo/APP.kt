/*
 * Sets up process-wide state at startup: a static context and Prefs, the map, database, Places and
 * Crisp SDKs, a replaced SERIF typeface, and a callback that detects returns from the background.
 * attachBaseContext runs before onCreate, so it reads the stored locale through its own Prefs.
 * When the count of started activities rises from zero and the starting activity is MainActivity,
 * its biometric() is called.
 */
package com.lanterix.todo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import androidx.multidex.MultiDex
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.preference.Prefs
import com.dbflow5.config.FlowManager
import com.google.android.libraries.places.api.Places
import im.crisp.sdk.Crisp
import java.util.Locale

class APP: Application() {
    companion object {
        /**
         * Null until onCreate runs, including during attachBaseContext.
         */
        var instance: Context? = null
        var prefs: Prefs? = null
    }

    override fun onCreate() {
        instance = applicationContext
        prefs = Prefs(applicationContext)
        super.onCreate()

        // Init Baidu Map SDK.
        SDKInitializer.initialize(this)
        SDKInitializer.setCoordType(CoordType.BD09LL)
        // Enable https for Baidu map.
        SDKInitializer.setHttpsEnable(true)


        // Init dbflow.
        FlowManager.init(this)

        // Init Google place SDK.
        Places.initialize(this, "YOUR_PLACES_API_KEY")

        // init crisp
        Crisp.initialize(this)
        Crisp.getInstance().setWebsiteId("YOUR_CRISP_WEBSITE_ID")
        Crisp.Session.setData("Device Type", "Android")
        Crisp.Session.reset()

        replaceFont()
        initBackgroundCallBack()
    }

    private fun replaceFont() {
        val fonts = arrayOf(
            Typeface.SANS_SERIF,
            Typeface.DEFAULT_BOLD,
            Typeface.MONOSPACE,
            Typeface.SERIF
        )
        // fontStyle indexes this array, so it must lie in 0..3; for example, 1 selects
        // DEFAULT_BOLD. This lookup sits outside the try block.
        val typeface = fonts[Prefs.instance.fontStyle]
        try {
            // Replace the SERIF typeface with the chosen one.
            val field = Typeface::class.java.getDeclaredField("SERIF")
            field.isAccessible = true
            field.set(null, typeface)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun attachBaseContext(base: Context?) {
        // Throws if base is null; the superclass receives whatever LocalManageUtil.setLocal
        // returns for the stored locale string.
        val prefs = Prefs(base!!)
        val lang = prefs.locale
        super.attachBaseContext(LocalManageUtil.setLocal(base, Locale(lang)))
        Log.d("App", "attactBaseContext")
        MultiDex.install(this)
    }

    private fun initBackgroundCallBack(){
        var isRunInBackground = true
        // Both values are captured by the callback and persist with it; appCount counts activities
        // that are started but not yet stopped.
        var appCount = 0
        registerActivityLifecycleCallbacks(object: ActivityLifecycleCallbacks{
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

            }

            override fun onActivityStarted(activity: Activity) {
                appCount += 1
                if (isRunInBackground){
                    // from background to foreground
                    if(activity is MainActivity && isRunInBackground){
                        activity.biometric()
                    }
                    isRunInBackground = false
                }
            }

            override fun onActivityResumed(activity: Activity) {

            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {
                // For example, A starts (1), B starts (2) and A stops (1), so the app stays
                // foreground; once B stops (0), the next start is treated as a return from the
                // background.
                appCount -= 1
                if (appCount == 0){
                    // from foreground to background
                    isRunInBackground = true
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }
        })
    }
}
