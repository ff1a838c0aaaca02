package com.lanterix.todo.request

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import cloudkit.CloudKitServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanterix.todo.APP
import com.lanterix.todo.R
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.login.LoginActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.setting.SettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/** The cloud jobs on the CloudKit backend, against the replacement server on loopback. */
@RunWith(RobolectricTestRunner::class)
class CloudKitJobsTest {
    private lateinit var server: CloudKitServer

    @Before fun setUp() {
        Kit.cleanState()
        server = CloudKitServer.start(0)
        System.setProperty("cloudkit.url", server.url())
    }

    @After fun tearDown() {
        Kit.cleanState()
        server.stop()
    }

    /** J31: settings -> account -> iCloud -> web sign-in page -> session stored, user row, sync on. */
    @Test fun j31_cloudKitSignIn() {
        val email = Kit.email("ck31")
        signIn(email)
        val user = Kit.rows(CurrentUser::class).single()
        assertEquals(2, user.type)
        assertEquals(user.id, JsonParser.parseString(call(session(email), "public", "users/caller", "{}")).asJsonObject["userRecordName"].asString)
        assertEquals(Cloud.AccountType.CloudKit, Cloud.type)
    }

    /** The way a user signs in: the web page's form leads to validateToken for that user. */
    private fun signIn(email: String): SettingActivity {
        val settings = Kit.openSignIn(2)
        Kit.waitFor("sign-in page") { shadowOf(settings).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(settings).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, asked.intent).setup().get()
        val web = login.findViewById<WebView>(R.id.webView)
        val page = shadowOf(web).lastLoadedUrl
        assertEquals(server.url() + "/signin", page)
        val submit = Uri.parse(server.url() + "/setup/ws/1/oauth/validateToken?user=" + Uri.encode(email))
        shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = submit
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        Kit.waitFor("session stored") { login.isFinishing }
        shadowOf(settings).receiveResult(asked.intent, android.app.Activity.RESULT_CANCELED, null)
        Kit.waitFor("CloudKit sign-in") { Prefs.instance.autoSync }
        return settings
    }

    /** A session of the same user on another device. */
    private fun session(email: String): String =
        JsonParser.parseString(get(server.url() + "/setup/ws/1/oauth/validateToken?user=" + Uri.encode(email)))
            .asJsonObject["ckSession"].asString

    /** A request of that other device to the service. */
    private fun call(session: String, db: String, op: String, body: String): String {
        val url = "${server.url()}/database/1/${CloudRequest.CONTAINER}/${CloudRequest.ENVIRONMENT}/$db/$op" +
            "?ckAPIToken=t&ckWebAuthToken=" + Uri.encode(session)
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    private fun get(url: String): String = (URL(url).openConnection() as HttpURLConnection).inputStream.bufferedReader().readText()

    private fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())
}
