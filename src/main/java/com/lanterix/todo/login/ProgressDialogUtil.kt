package com.lanterix.todo.login

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.util.Util

/**
 * One dialog for the whole app. Calling show() again before dismiss() replaces the dialog, with
 * the new text, instead of stacking another.
 */
object ProgressDialogUtil {



    var dialog : AlertDialog? = null

    fun show(context : Context, tip : String = "加载中..."){
        // A shown dialog keeps its first view, so this activity's own is dismissed; one built on
        // another (maybe destroyed) activity is dropped, not reused.
        if ((dialog?.context as? ContextWrapper)?.baseContext === context) dismiss() else dialog = null
        if (dialog == null) {
            dialog = AlertDialog.Builder(context, R.style.CustomProgressDialog).create()
        }
        val progressDialogView = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog_view, null)
        progressDialogView.background = Util.roundDrawable(Util.dpTopx(5f, context), Color.LTGRAY, true, 0)
        dialog?.setView(progressDialogView, 0, 0, 0, 0);
        dialog?.setCanceledOnTouchOutside(false)
        progressDialogView.findViewById<TextView>(R.id.text_lab).apply {
            text = tip
            setTextColor(Color.BLACK)
        }
        dialog?.show()
    }

    fun dismiss(){
        dialog?.let {
            if(it.isShowing){
                it.dismiss()
            }
        }
        // Clearing the reference makes the next show() build a dialog with its own context.
        dialog = null
    }
}
