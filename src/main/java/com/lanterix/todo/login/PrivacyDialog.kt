/*
 * Shows the privacy consent dialog with localized text, in which the localized "Privacy" phrase is
 * underlined, bold and clickable to open PrivacyActivity. Accepting records privacyHasShow in
 * Prefs, dismisses the dialog and then runs the caller's callback. Refusing ends the process with
 * exitProcess(0). The dialog lives in the shared dialog field, which is reused for the same
 * context and cleared by dismiss().
 */
package com.lanterix.todo.login

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.setting.PrivacyActivity
import com.lanterix.todo.util.Util
import com.lanterix.todo.util.locale
import kotlin.system.exitProcess

object PrivacyDialog {



    var dialog : AlertDialog? = null

    fun show(context : Context, accept : () -> Unit){
        // A dialog built on another (maybe destroyed) activity is not reused.
        if ((dialog?.context as? ContextWrapper)?.baseContext !== context) dialog = null
        if (dialog == null) {
            dialog = AlertDialog.Builder(context, R.style.CustomProgressDialog).create()
        }
        val progressDialogView = LayoutInflater.from(context).inflate(R.layout.privacy, null)
        progressDialogView.background = Util.roundDrawable(Util.dpTopx(5f, context), Color.WHITE, true, 0)
        dialog?.setView(progressDialogView, 0, 0, 0, 0);
        dialog?.setCanceledOnTouchOutside(false)
        val textView = progressDialogView.findViewById<TextView>(R.id.privacyInfo)

        // Without LinkMovementMethod the ClickableSpan is drawn but taps on it do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance())

        val s = locale("PrivacyInfo")
        val style = SpannableString(s)

        // The localized "PrivacyInfo" text must contain the localized "Privacy" text. For "Read
        // our Privacy Policy" and "Privacy", start is 9 and end is 16.
        val start = s.indexOf(locale("Privacy"))
        val end = start + locale("Privacy").length
        style.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        style.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        style.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The activity is started from the dialog's own context, and the dialog is not
                // dismissed, so it is still open when the user comes back.
                val intent = Intent(context, PrivacyActivity::class.java)
                context.startActivity(intent)
            }
        }, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        textView.setText(style)

        progressDialogView.findViewById<Button>(R.id.privacyRefuse).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The process exits without setting privacyHasShow.
                exitProcess(0)
            }

        })
        progressDialogView.findViewById<Button>(R.id.privacyAccept).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The flag is written before the callback runs, so the callback already sees it as
                // set.
                Prefs.getInstance().privacyHasShow = true
                dismiss()
                accept.invoke()

            }

        })
        dialog?.show()
    }

    fun dismiss(){
        dialog?.let {
            if(it.isShowing){
                it.dismiss()
            }
        }
        dialog = null
    }
}
