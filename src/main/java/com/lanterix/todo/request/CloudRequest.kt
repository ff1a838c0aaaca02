package com.lanterix.todo.request

import com.lanterix.todo.APP
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * HTTP helper for the CloudKit web service. The service address comes from the JVM system
 * property "cloudkit.url" (runs and tests point it at stubs/cloudkit/CloudKitServer) and falls
 * back to the real service. Every request runs on its own thread and hands the reply text to the
 * callback on that thread; error replies carry the service's JSON (serverErrorCode, reason and,
 * when a sign-in is needed, redirectURL).
 */
object CloudRequest {

    private const val SERVICE_URL = "https://api.apple-cloudkit.com"
    private const val SETUP_URL = "https://setup.apple-cloudkit.com"

    const val CONTAINER = "iCloud.com.lanterix.todo"
    const val ENVIRONMENT = "development"
    const val API_TOKEN = "YOUR_CLOUDKIT_API_TOKEN"

    /** Read on every call, so a test may set the property after the app has started. */
    val base: String
        get() = System.getProperty("cloudkit.url")?.trimEnd('/') ?: SERVICE_URL

    /**
     * Start of the sign-in URL whose reply holds "ckSession". A local service also answers this
     * step itself, under the same path.
     */
    val validateToken: String
        get() = (if (System.getProperty("cloudkit.url") == null) SETUP_URL else base) +
                "/setup/ws/1/oauth/validateToken"

    /**
     * URL of req in the db scope. The stored session is added unless auth is true: auth asks for
     * a sign-in, so users/current answers with a redirectURL.
     */
    fun generate(db: DATABASE, req: REQUIRMENT, auth: Boolean = false): String {
        val url = "$base/database/1/$CONTAINER/$ENVIRONMENT/${db.name.lowercase()}/${req.path}"
        return withTokens(url, if (auth) null else session())
    }

    /** URL of the device-token request (tokens/create), or null when nobody is signed in. */
    fun tokens(req: REQUIRMENT): String? {
        val session = session() ?: return null
        return withTokens("$base/device/1/$CONTAINER/$ENVIRONMENT/${req.path}", session)
    }

    /** The reply text, also for HTTP errors; null only when no reply came at all. */
    fun POST(url: String, body: String, cb: (String?) -> Unit) {
        Thread {
            cb(send(url, body)?.second)
        }.start()
    }

    /** Like POST, but any failure, an HTTP error included, comes back as null. */
    fun POST2(url: String, body: String, cb: (String?) -> Unit) {
        Thread {
            val reply = send(url, body)
            cb(if (reply != null && reply.first in 200..299) reply.second else null)
        }.start()
    }

    /** The reply text, also for HTTP errors; "" when no reply came. */
    fun GET(url: String, cb: (String) -> Unit) {
        Thread {
            cb(send(url, null)?.second ?: "")
        }.start()
    }

    private fun session(): String? = APP.prefs?.ckSession

    private fun withTokens(url: String, session: String?): String {
        val query = StringBuilder("?ckAPIToken=").append(URLEncoder.encode(API_TOKEN, "UTF-8"))
        if (session != null) {
            query.append("&ckWebAuthToken=").append(URLEncoder.encode(session, "UTF-8"))
        }
        return url + query
    }

    /** Status code and body text, or null when the service could not be reached. */
    private fun send(url: String, body: String?): Pair<Int, String>? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 30000
            conn.readTimeout = 60000
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            conn.disconnect()
            Pair(code, text)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
