package com.lanterix.todo

import com.lanterix.todo.notification.MyAlarm
import com.lanterix.todo.preference.Prefs
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/**
 * Robolectric gives each test a new Application but keeps the app's lazy singletons
 * (Prefs.instance, MyAlarm.instance) made for an earlier one. This rule points them at the
 * test's own Application, so the test runs as a fresh app process, as on a device, and puts the
 * old ones (and the default locale) back afterwards, so nothing the test stores leaks into others.
 */
class FreshProcess : ExternalResource() {
    private val saved = mutableListOf<Pair<Any, Any?>>()
    private val locale = Locale.getDefault()

    private fun value(lazy: Any) = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }

    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        for ((owner, fresh) in listOf(Prefs::class.java to { Prefs(app) }, MyAlarm::class.java to { MyAlarm(app) })) {
            val lazy = owner.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
            saved.add(lazy to value(lazy).get(lazy))
            value(lazy).set(lazy, fresh())
        }
    }

    override fun after() {
        saved.forEach { (lazy, old) -> value(lazy).set(lazy, old) }
        Locale.setDefault(locale)
    }
}
