/*
 * Shows the privacy page in a WebView. It picks the Chinese page when the stored locale is zh and
 * the default page for any other locale.
 */
package com.lanterix.todo.setting

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lanterix.todo.R
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.BarView

class PrivacyActivity : HAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        val barView = findViewById<BarView>(R.id.barview)
        barView.listener = object : BarView.BarViewListener {
            override fun exit() {
                finish()
            }

            // Left empty, so the bar's setting action does nothing on this screen.
            override fun setting() {
            }
        }
        barView.setTitle("")
        findViewById<WebView>(R.id.privacyWebView).let {
            it.loadUrl(when(Prefs.instance.locale) {
                "zh" -> "http://docs.example/minimalist/PrivacyCN/"
                else -> "http://docs.example/minimalist/Privacy/"
            })
            it.webViewClient = object : WebViewClient() {
                // Keep navigation on the current page instead of following links
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    view?.apply {
                        // it is the outer WebView, so its current URL is loaded again and the
                        // tapped link never opens. Returning true tells the WebView the load was
                        // handled.
                        loadUrl(it.url)
                    }
                    return true
                }
            }
        }
    }
}
