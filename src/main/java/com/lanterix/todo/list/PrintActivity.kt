/*
 * Prints a zone's open records. onCreate reads the zone name from the "zname" extra, and printPage
 * turns the unfinished records whose upStatus is not 2 into a small HTML page in an off-screen
 * WebView. Once that page has loaded, the WebView's print adapter is handed to the system print
 * service. mWebView doubles as the progress flag: it is cleared when the print job is created, and
 * the next onResume then finishes the activity.
 */
package com.lanterix.todo.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.print.PrintManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lanterix.todo.R
import com.lanterix.todo.database.Zone
import com.lanterix.todo.database.Zone_Table
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite

class PrintActivity : Activity() {
    private var mWebView: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val zname = intent.getStringExtra("zname")

        // Without a zone name no page is built, mWebView stays null and the first onResume
        // finishes the activity straight away.
        if (zname != null)

            printPage(zname)
    }


    private fun printPage(zname: String) {
        // Same query as the clipboard copy in AccessaryTableView; first() throws if no zone has
        // this name.
        val zone = SQLite.select()
            .from(Zone::class)
            .where(Zone_Table.zoneName.eq(zname))
            .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
            .first()
        // Each record becomes one paragraph, its text HTML-escaped so characters such as < or &
        // print as written instead of being read as markup.
        val paragraphs = zone.contents?.filter { c -> c.upStatus != 2 && c.finshed == 0 }
            ?.sortedWith(Zone.RecordSort())
            ?.map { r ->
                """
                   <p style="line-height: 1.5">${TextUtils.htmlEncode(r.content)}</p> 
                """
            }
            ?.joinToString("\n")

        val html = """
                <html>
                    <style>
                    p{margin: 10px auto}
                    </style>
                    $paragraphs
                </html>
            """
        // Keeping the WebView in a field holds on to it until the page has loaded and its print
        // adapter has been made.
        mWebView = WebView(this)

        mWebView!!.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false lets the WebView load links itself instead of passing them to
                // another app.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Printing starts here so the adapter is made from the fully loaded page.
                createWebPrintJob(view!!)
            }
        }

        mWebView!!.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null)
    }


    private fun createWebPrintJob(webView: WebView) {

        val printManager = this
            .getSystemService(Context.PRINT_SERVICE) as PrintManager

        val jobName = "${getString(R.string.app_name)} Document"

        val printAdapter = webView.createPrintDocumentAdapter(jobName)
        printManager.print(jobName, printAdapter, null)

        // Clearing the field marks the job as handed off, which the check in onResume relies on.
        mWebView = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        println("on activity result")
    }

    override fun onResume() {
        super.onResume()

        println("on resume")

        // The print job has been handed off, so nothing is left to show
        if (mWebView == null)
            finish()
    }
}
