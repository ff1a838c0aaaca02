/*
 * Shows the signed-in account's name and email and offers nickname, verification, password-reset
 * and sign-out rows, all chosen by the "type" intent extra. Type 0 reads the FirebaseLogin current
 * user, type 1 reads the Google account info, and any other value reads the first CurrentUser row
 * from the local database and hides rows t4 and t5. onCreate stores the type, and onClick uses it
 * to decide whether nickname editing, password reset and the Firebase or Google sign-out path
 * apply. Both sign-out calls receive the same signOut callback.
 */
package com.lanterix.todo.login

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lanterix.todo.R
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.request.Cloud
import com.lanterix.todo.request.FirebaseLogin
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.locale
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite

class UserInfoActivity : HAppCompatActivity(), View.OnClickListener {
    /**
     * The Boolean result is ignored, so either sign-out path always calls Cloud.signOut and then
     * closes this screen.
     */
    private val signOut : (Boolean) -> Unit = {
        Cloud.signOut()
        finish()
    }
    /**
     * Set in onCreate from the intent, defaulting to 0 when the extra is absent, and read by
     * onClick, so onCreate must run before any click is handled.
     */
    private var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_info)

        findViewById<RelativeLayout>(R.id.root).setBackgroundColor(MTheme.bgColor)
        findViewById<BarView>(R.id.t1).listener = object : BarView.BarViewListener {
            override fun exit() = finish()
            override fun setting() {}
        }

        val t2 = findViewById<RelativeLayout>(R.id.t2)
        val t3 = findViewById<RelativeLayout>(R.id.t3)
        val t4 = findViewById<RelativeLayout>(R.id.t4)
        val t5 = findViewById<RelativeLayout>(R.id.t5)
        val t6 = findViewById<RelativeLayout>(R.id.t6)

        t2.setOnClickListener(this)
        t3.setOnClickListener(this)
        t4.setOnClickListener(this)
        t5.setOnClickListener(this)
        t6.setOnClickListener(this)

        // Only direct TextView children of each row are recoloured, and TextViews nested deeper
        // keep the layout's colour.
        for (i in arrayOf(t2, t3, t4, t5, t6)) {
            for (j in 0 until i.childCount) {
                i.getChildAt(j).let { view -> if (view is TextView) view.setTextColor(MTheme.textColor) }
            }
        }

        val nickname = findViewById<TextView>(R.id.nickname)
        val email = findViewById<TextView>(R.id.email)

        type = intent.getIntExtra("type", 0)
        when(type) {
            0 -> {
                val user = FirebaseLogin.instance.currentUser()
                nickname.text = if (user?.displayName != null && user.displayName!!.isNotEmpty()) user.displayName else user?.uid
                email.text = user?.email + if (user!!.isEmailVerified) "" else "(click verified)"
            }
            1 -> {
                val user = FirebaseLogin.instance.googleInfo(this)
                // The nickname falls back to the Google id whenever the display name is null or
                // empty; otherwise the display name is shown.
                nickname.text = if (user?.displayName != null && user.displayName!!.isEmpty()) user.id else user?.displayName ?: user?.id
                email.text = user?.email
                // Row t5 is hidden because its click handler only acts when type is 0.
                t5.visibility = View.GONE
            }
            else -> {
                t4.visibility = View.GONE
                t5.visibility = View.GONE

                // All CurrentUser rows are queried but only the first is used; with an empty table
                // the nickname keeps its layout text.
                val list = SQLite.select().from(CurrentUser::class).queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))
                list.firstOrNull()?.let { nickname.text = it.nickname }
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.t2 -> {}
            // The nickname dialog opens only for Firebase accounts; for other types the tap does
            // nothing.
            R.id.t3 -> if (type == 0) inputDialog(locale(R.string.InputNewNickname))
            // This does not check type, but row t4 is hidden for local accounts, so only types 0
            // and 1 can reach it.
            R.id.t4 -> FirebaseLogin.instance.verify { Toast.makeText(this, if (it) "Mail sent successfully" else "Mail failed to sent", Toast.LENGTH_SHORT).show() }
            // The reset mail needs both a current Firebase user and a non-null email, and
            // otherwise nothing happens.
            R.id.t5 -> if (type == 0) {
                val firebaseUser = FirebaseLogin.instance.currentUser()
                if (firebaseUser != null && firebaseUser.email != null)
                    FirebaseLogin.instance.passwordRest(firebaseUser.email!!) { Toast.makeText(this, if (it) "Mail sent successfully" else "Mail failed to sent", Toast.LENGTH_SHORT).show() }
            }
            // Every type other than 0, including a local account, goes through the Google sign-out
            // call.
            R.id.t6 -> if (type==0) FirebaseLogin.instance.signOut(signOut) else FirebaseLogin.instance.googleSignOut(this, signOut)
        }
    }

    /**
     * The typed text is read only when OK is pressed, and Cancel closes the dialog without
     * changes.
     */
    private fun inputDialog(hint: String) {
        val edit = EditText(this)
        edit.hint = hint

        AlertDialog.Builder(this).setTitle(hint)
                .setIcon(R.mipmap.ic_launcher_round)
                .setView(edit)
                .setPositiveButton("OK!") {_,_ -> FirebaseLogin.instance.updateNickname(edit.text.toString())}
                .setNegativeButton("Cancel!", null).show()
    }
}
