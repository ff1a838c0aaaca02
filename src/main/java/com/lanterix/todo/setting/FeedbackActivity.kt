/*
 * Shows a feedback screen with MTheme's background color and wires its BarView callbacks. The
 * setting action builds an email intent with a fixed recipient, subject and body and opens a
 * chooser for it. The exit action finishes the activity.
 */
package com.lanterix.todo.setting

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast

import com.lanterix.todo.R
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme

class FeedbackActivity : HAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback)
        findViewById<LinearLayout>(R.id.root).setBackgroundColor(MTheme.bgColor)
        findViewById<BarView>(R.id.barView).listener = object : BarView.BarViewListener {
            override fun setting() {
                val intent = Intent(Intent.ACTION_SEND)
                // The message/rfc822 type narrows the chooser to apps that handle email messages.
                intent.type = "message/rfc822"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "subject to email")
                intent.putExtra(Intent.EXTRA_TEXT, "body of email")
                try {
                    // Wrapping the intent in a chooser makes the system ask which app to use each
                    // time. If starting it throws, a short toast is shown and the screen stays as
                    // it is.
                    startActivity(Intent.createChooser(intent, "Send mail..."))
                } catch (ex: Exception) {
                    // 例如手机上没有安装邮件客户端
                    Toast.makeText(
                        this@FeedbackActivity,
                        "There are no email clients installed", Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun exit() {
                this@FeedbackActivity.finish()
            }
        }
    }
}
