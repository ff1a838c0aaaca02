/*
 * Shows a modal dialog explaining that location data is collected for location-based reminders,
 * with accept and refuse buttons. show() inflates a new view into the shared dialog field and
 * wires the buttons. Accept closes the dialog and then runs the caller's callback. Refuse records
 * in Prefs that the prompt was shown and closes it. dismiss() hides the dialog if it is showing
 * and clears the field, so the next show() builds a new dialog.
 */
package com.lanterix.todo.login

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.Util

object LPrivacyDialog {

    /**
     * Shared across calls to show(). It is null after dismiss(), or after show() finds that the
     * last dialog was built on a different context.
     */
    var dialog : AlertDialog? = null

    fun show(context : Context, accept : () -> Unit){
        // If show() is called again before dismiss(), the same dialog is reused and its content
        // view is replaced below; a dialog built on another (maybe destroyed) activity is not.
        if ((dialog?.context as? ContextWrapper)?.baseContext !== context) dialog = null
        if (dialog == null) {
            dialog = AlertDialog.Builder(context, R.style.CustomProgressDialog).create()
        }
        val progressDialogView = LayoutInflater.from(context).inflate(R.layout.localtion_permission, null)
        progressDialogView.background = Util.roundDrawable(Util.dpTopx(5f, context), Color.WHITE, true, 0)
        dialog?.setView(progressDialogView, 0, 0, 0, 0);
        dialog?.setCanceledOnTouchOutside(false)
        progressDialogView.findViewById<TextView>(R.id.lPrivacyInfo).text = "This app collects location data to enable [\"Location-based reminder\"], even when the app is closed or not in use. When the device location moves into/out of the setting location, it will trigger a reminder. "
        progressDialogView.findViewById<Button>(R.id.lPrivacyAccept).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
                // The callback runs after dismiss() has cleared the field, so a callback that
                // calls show() again gets a newly built dialog.
                accept.invoke()
            }

        })
        progressDialogView.findViewById<Button>(R.id.lPrivacyRefuse).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Only the refuse path sets lPrivacyHasShow; accepting leaves the flag as it was.
                Prefs.getInstance().lPrivacyHasShow = true
                dismiss()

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
