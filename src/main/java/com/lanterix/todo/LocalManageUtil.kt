package com.lanterix.todo

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/**
 * Applies the language chosen in the settings (Prefs.locale) to a context. It runs from
 * attachBaseContext, before APP.instance or Prefs.instance exist, so it uses only its arguments.
 */
object LocalManageUtil {

    /**
     * Returns a context whose resources resolve in [locale]; the default locale follows it, so
     * formatting in the app matches the strings.
     */
    fun setLocal(context: Context, locale: Locale): Context {
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLocales(LocaleList(locale))
        return context.createConfigurationContext(config)
    }
}
