/*
 * Runs a web sign-in page in a WebView, loaded from the "redirectURL" intent extra, and captures
 * the session key that the sign-in produces. The token step is caught on two paths. The
 * WebViewClient intercepts any request whose URL contains CloudRequest.validateToken and answers
 * it with an empty page. The WebChromeClient scans console messages for a quoted URL carrying the
 * same marker. Either path covers the page in white, shows a "Login..." progress dialog and calls
 * getKey(), which fetches the URL, stores "ckSession" in APP.prefs and finishes the activity. The
 * interrupt flag, set by interception, switches off the console path.
 */
package com.lanterix.todo.login

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.lanterix.todo.APP
import com.lanterix.todo.R
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.request.CloudRequest
import org.json.JSONObject
import java.util.regex.Pattern

class LoginActivity : HAppCompatActivity() {

    // Empty page returned in place of the intercepted token request
    val response : WebResourceResponse = {
        val byteArrayInputStream = java.io.ByteArrayInputStream("".toByteArray())
        WebResourceResponse("text/html", "utf-8", byteArrayInputStream)
    }()

    /**
     * Set only by shouldInterceptRequest and never cleared in this class; once it is true, parse()
     * ignores every console message.
     */
    var interrupt : Boolean = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_page)
        val webView : WebView = findViewById(R.id.webView)
        val setting : WebSettings = webView.getSettings()
        setting.javaScriptEnabled = true
        // This dialog stays up until the first onPageFinished dismisses it.
        ProgressDialogUtil.show(this, "Loading...")
        val url = intent.getStringExtra("redirectURL")
        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.i("started url:",url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.i("finished url:", url)
                runOnUiThread {
                    ProgressDialogUtil.dismiss()
                }
            }

            // WebView calls this off the UI thread, so the cover and the dialog are posted with
            // runOnUiThread. Returning the empty response keeps the page from receiving the token
            // request's real reply; getKey() requests the same URL itself instead.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                request?.url?.let {uri : Uri ->
                    val url_string = uri.toString()
                    if(url_string.contains(CloudRequest.validateToken)){
                        interrupt = true
                        runOnUiThread {
                            showCover()
                            ProgressDialogUtil.show(this@LoginActivity, "Login...")
                        }
                        getKey(uri.toString())
                        return response
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }
        };
        webView.webChromeClient = object : WebChromeClient() {

            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                System.out.println("google chrome client url: $url $message")
                return super.onJsPrompt(view, url, message, defaultValue, result)
            }

            // Each console message goes to parse(), which acts only on a quoted URL containing the
            // token marker. The default handling still runs afterwards.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.message()?.let {
                    parse(it)
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }
        webView.loadUrl(url)
    }

    fun showCover(){
        // A plain white view is laid over the whole content so the WebView is hidden while the key
        // is fetched. Nothing removes it, because getKey() finishes the activity.
        val view = View(this)
        view.setBackgroundColor(Color.WHITE)
        addContentView(view, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun parse(string: String){
        if(interrupt) return
        // Text between single quotes
        val compile = Pattern.compile("(?<=').*?(?=')")
        val matcher = compile.matcher(string)
        // Only the first quoted span is checked. For the message "go 'A' then 'B'", the lazy match
        // returns "A".
        if(matcher.find()){
            val url = matcher.group(0)
            url?.let {
                if(url.contains(CloudRequest.validateToken)){
                    System.out.println("sign result: $url")
                    showCover()
                    ProgressDialogUtil.show(this@LoginActivity, "Login...")
                    getKey(url)
                }
            }
        }
    }

    fun getKey(url: String){
        // The progress dialog is dismissed before the body is parsed. A body that is not JSON, or
        // that lacks "ckSession", still ends in finish(), but ckSession is written only on
        // success.
        CloudRequest.GET(url){
            ProgressDialogUtil.dismiss()
            try{
                val json = JSONObject(it)
                val key = json.getString("ckSession")
                APP.prefs?.ckSession = key
                finish()
            }catch (e: Exception){
                finish()
            }
        }
    }
}
