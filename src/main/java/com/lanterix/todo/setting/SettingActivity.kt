/*
 * The settings screen binds each SettingItem row to a click action or a switch, writes the choice
 * into Prefs.instance, and refreshes the value shown on each row through describe() on every
 * resume and after each pick. Sign-in starts in account(): with an account present it opens
 * UserInfoActivity, otherwise e-mail, Google or CloudKit is offered. E-mail, Google and CloudKit
 * sign-ins all end in signedIn(), which replaces the CurrentUser row and turns auto sync on.
 * Google and CloudKit come back through onActivityResult by request code. Prefs.code gathers
 * whether the screens behind need rebuilding, and finish() hands it back as the result.
 */
package com.lanterix.todo.setting

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.lanterix.todo.R
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.history.Either
import com.lanterix.todo.login.LoginActivity
import com.lanterix.todo.login.UserInfoActivity
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.notification.MyAlarm
import com.lanterix.todo.payment.PaymentActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.request.CKShareOp
import com.lanterix.todo.request.CloudFirebase
import com.lanterix.todo.request.FirebaseLogin
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.MySwitch
import com.lanterix.todo.util.Util
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The settings screen (HistoryActivity gear, request 1). Changes that need the screens behind it
 * rebuilt set Prefs.code to 5; finish() returns Prefs.code as the result, as HistoryActivity does.
 */
class SettingActivity : HAppCompatActivity() {

    /**
     * Request codes matched in onActivityResult; GOOGLE is only matched there and never passed to
     * a start call in this class.
     */
    companion object {
        private const val THEME = 2
        private const val LOGIN = 3
        private const val GOOGLE = 80
    }

    /** Same order as Prefs.fontStyle and FontView.messages. */
    private val fontNames = intArrayOf(R.string.Default, R.string.DefaultBold, R.string.Monospace, R.string.Serif)

    /** Index = Prefs.order, the modes of Zone.RecordSort. */
    private val orderNames = intArrayOf(
        R.string.OrderNewest, R.string.OrderOldest, R.string.OrderReminder, R.string.OrderAZ, R.string.OrderZA
    )

    /**
     * Parallel arrays: languageNames[i] names languages[i]. A stored locale missing from languages
     * gives index -1, so the dialog checks nothing and describe() shows the raw code.
     */
    private val languages = arrayOf("en", "zh")
    private val languageNames = arrayOf("English", "中文")

    /** Raw resources offered as the reminder sound; ting_01 is the default. */
    private val soundNames = arrayOf("ting_01", "music_ticking", "music_forest", "music_water", "music_fire")

    /**
     * Rows are bound once here; their values are filled by describe() in onResume, which runs
     * after onCreate and again on each return from a child screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        findViewById<LinearLayout>(R.id.root).setBackgroundColor(MTheme.bgColor)
        val bar = findViewById<BarView>(R.id.barview)
        bar.setTitle(getString(R.string.Settings))
        bar.settingB.visibility = View.GONE
        bar.listener = object : BarView.BarViewListener {
            override fun exit() = finish()
            override fun setting() {}
        }

        row(R.id.set_theme, R.string.Theme) {
            startActivityForResult(Intent(this, PreviousActivity::class.java), THEME)
        }
        row(R.id.set_font, R.string.Font) { font() }
        row(R.id.set_daily, R.string.DailyReminder) { daily() }
        row(R.id.set_sound, R.string.ReminderSound) { sound() }
        row(R.id.set_order, R.string.SortOrder) {
            choose(R.string.SortOrder, orderNames.map { getString(it) }.toTypedArray(), Prefs.instance.order) {
                Prefs.instance.order = it
            }
        }
        row(R.id.set_language, R.string.Language) {
            choose(R.string.Language, languageNames, languages.indexOf(Prefs.instance.locale)) {
                // Picking the language already stored does nothing; otherwise recreate() rebuilds
                // this screen and code 5 tells the screens behind it to rebuild too.
                if (languages[it] != Prefs.instance.locale) {
                    Prefs.instance.locale = languages[it]
                    Prefs.instance.code = 5
                    recreate()
                }
            }
        }
        // Only stored; unlike auto sync, it leaves Prefs.code untouched.
        switchRow(R.id.set_biometric, R.string.Biometric, Prefs.instance.biometric) {
            Prefs.instance.biometric = it
        }
        switchRow(R.id.set_sync, R.string.AutoSync, Prefs.instance.autoSync) {
            Prefs.instance.autoSync = it
            // MainActivity's onCreate runs the download, so it is rebuilt.
            Prefs.instance.code = 5
        }
        row(R.id.set_account, R.string.Account) { account() }
        row(R.id.set_premium, R.string.Premium) {
            startActivityForResult(Intent(this, PaymentActivity::class.java), 50)
        }
        row(R.id.set_feedback, R.string.Feedback) { startActivity(Intent(this, FeedbackActivity::class.java)) }
        row(R.id.set_privacy, R.string.Privacy) { startActivity(Intent(this, PrivacyActivity::class.java)) }
        row(R.id.set_tutorial, R.string.Tutorial) { startActivity(Intent(this, TurotialActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        describe()
    }

    /**
     * Prefs.code outlives recreate(), since it lives in Prefs and not in this activity, so a 5 set
     * before a language change still reaches the caller.
     */
    override fun finish() {
        setResult(Prefs.instance.code)
        super.finish()
    }

    private fun item(id: Int): SettingItem = findViewById(id)

    private fun row(id: Int, title: Int, click: () -> Unit) {
        val item = item(id)
        item.setContent(getString(title))
        item.setOnClickListener { click() }
    }

    private fun switchRow(id: Int, title: Int, value: Boolean, change: (Boolean) -> Unit) {
        val item = item(id)
        item.setContent(getString(title))
        val toggle = item.findViewById<MySwitch>(R.id.mySwitch)
        toggle.visibility = View.VISIBLE
        // The setter calls the listener, so the stored value is shown before it is attached.
        toggle.on = value
        toggle.onChangeListener = change
    }

    /** The current value of each row, on its right. */
    private fun describe() {
        val p = Prefs.instance
        // getOrElse covers a stored index out of range: fontStyle 7 shows Default, just as an
        // out-of-range order shows the first order name.
        item(R.id.set_font).setDescribe(getString(fontNames.getOrElse(p.fontStyle) { fontNames[0] }))
        // Prefs.daily is a timestamp in milliseconds with 0 meaning off; only its hour and minute
        // are shown.
        item(R.id.set_daily).setDescribe(
            if (p.daily != 0L) SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(p.daily))
            else getString(R.string.Off)
        )
        // Matched by raw resource id; a stored id of a sound not in this build shows an empty
        // value.
        item(R.id.set_sound).setDescribe(sounds().firstOrNull { it.first == p.soundID }?.second ?: "")
        item(R.id.set_order).setDescribe(getString(orderNames.getOrElse(p.order) { orderNames[0] }))
        item(R.id.set_language).setDescribe(languageNames.getOrElse(languages.indexOf(p.locale)) { p.locale })
        item(R.id.set_account).setDescribe(
            when (accountType()) {
                0 -> FirebaseLogin.instance.currentUser()?.email ?: ""
                1 -> FirebaseLogin.instance.googleInfo(this)?.email ?: ""
                2 -> getString(R.string.ICloud)
                else -> getString(R.string.SignIn)
            }
        )
    }

    /**
     * The dialog is closed before pick runs, and describe() then updates the rows; checked -1
     * opens the dialog with no item checked.
     */
    private fun choose(title: Int, items: Array<String>, checked: Int, pick: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(items, checked) { dialog, which ->
                dialog.dismiss()
                pick(which)
                describe()
            }
            .show()
    }

    /** Fonts belong to the premium theme feature, as in PreviousActivity. */
    private fun font() {
        // Nothing opens unless checkHasPay returns true.
        if (!PaymentActivity.checkHasPay(this)) return
        // The first callback gets the font style index, the second the size; both set code 5, but
        // only the style is shown on the row, so only it calls describe().
        FontView(this, {
            Prefs.instance.fontStyle = it
            Prefs.instance.code = 5
            describe()
        }, {
            Prefs.instance.fontSize = it.toFloat()
            Prefs.instance.code = 5
        }).show()
    }

    /** Done sets the reminder for the next time the wheels show; the other button turns it off. */
    private fun daily() {
        // Hour and minute are set on today's date with seconds and milliseconds zeroed.
        TimePicker(this, { hour, minute ->
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, hour)
            c.set(Calendar.MINUTE, minute)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            // A time not after now moves to the next day: choosing 07:30 at 09:00 stores tomorrow
            // 07:30, and choosing the current minute does the same.
            if (c.timeInMillis <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1)
            Prefs.instance.daily = c.timeInMillis
            MyAlarm.instance.daily(c.timeInMillis)
            describe()
        }, {
            Prefs.instance.daily = 0L
            MyAlarm.instance.cancelDaily()
            describe()
        }).show()
    }

    /** (raw resource id, label) of each sound present in the build. */
    private fun sounds(): List<Pair<Int, String>> = soundNames.mapNotNull { name ->
        val raw = resources.getIdentifier(name, "raw", packageName)
        // getIdentifier returns 0 for a missing resource, so a sound absent from the build is left
        // out of the list.
        if (raw == 0) return@mapNotNull null
        // The label is the string resource of the same name, or the bare name when there is none;
        // ting_01 is labelled Default.
        val label = if (name == "ting_01") R.string.Default else resources.getIdentifier(name, "string", packageName)
        Pair(raw, if (label == 0) name else getString(label))
    }

    private fun sound() {
        val sounds = sounds()
        choose(R.string.ReminderSound, sounds.map { it.second }.toTypedArray(),
            sounds.indexOfFirst { it.first == Prefs.instance.soundID }) {
            Prefs.instance.soundID = sounds[it].first
            // A channel keeps its sound, so MyAlarm makes a new channel.
            MyAlarm.instance.newSound()
        }
    }

    /** The "type" extra of UserInfoActivity: 0 Firebase e-mail, 1 Google, 2 CloudKit, -1 none. */
    private fun accountType(): Int = when {
        // Checked in this order and the first match wins: a Firebase user beats Google, which
        // beats a stored CloudKit session.
        FirebaseLogin.instance.currentUser() != null -> 0
        FirebaseLogin.instance.googleInfo(this) != null -> 1
        Prefs.instance.ckSession != null -> 2
        else -> -1
    }

    private fun account() {
        val type = accountType()
        // A signed-in account goes to its info screen instead of the sign-in choice.
        if (type >= 0) {
            startActivity(Intent(this, UserInfoActivity::class.java).putExtra("type", type))
            return
        }
        val ways = arrayOf(getString(R.string.Email), getString(R.string.Google), getString(R.string.ICloud))
        AlertDialog.Builder(this)
            .setTitle(R.string.SignIn)
            .setItems(ways) { _, which ->
                when (which) {
                    0 -> emailDialog()
                    1 -> FirebaseLogin.instance.googleSignIn(this)
                    else -> cloudKit()
                }
            }
            .show()
    }

    private fun emailDialog() {
        val email = EditText(this)
        email.hint = getString(R.string.Email)
        email.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        val password = EditText(this)
        password.hint = getString(R.string.Password)
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        val pad = Util.dpTopx(20f, this).toInt()
        box.setPadding(pad, 0, pad, 0)
        box.addView(email)
        box.addView(password)
        AlertDialog.Builder(this)
            .setTitle(R.string.SignIn)
            .setView(box)
            .setPositiveButton(R.string.SignIn) { _, _ ->
                emailSignIn(email.text.toString().trim(), password.text.toString(), false)
            }
            .setNeutralButton(R.string.Register) { _, _ ->
                emailSignIn(email.text.toString().trim(), password.text.toString(), true)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Registering signs in afterwards with the same e-mail and password. */
    private fun emailSignIn(email: String, password: String, register: Boolean) {
        // An empty field shows the generic failure toast without calling FirebaseLogin.
        if (email.isEmpty() || password.isEmpty()) {
            failed(null)
            return
        }
        if (register) {
            FirebaseLogin.instance.register(email, password) { result ->
                when (result) {
                    is Either.Left -> emailSignIn(email, password, false)
                    is Either.Right -> failed(result.right)
                }
            }
            return
        }
        FirebaseLogin.instance.signIn(email, password) { result ->
            when (result) {
                is Either.Left -> signedIn(result.left.uid, result.left.email ?: email, result.left.displayName ?: "", 0)
                is Either.Right -> failed(result.right)
            }
        }
    }

    /** CloudKit web sign-in: LoginActivity stores Prefs.ckSession, see onActivityResult. */
    private fun cloudKit() {
        // cusers(true) asks for a sign-in, so its reply carries the redirect URL that
        // LoginActivity opens; the result is moved to the UI thread before an activity starts or a
        // toast shows.
        CKShareOp.cusers(true) { url, ok ->
            runOnUiThread {
                if (ok) {
                    startActivityForResult(Intent(this, LoginActivity::class.java).putExtra("redirectURL", url), LOGIN)
                } else {
                    failed(null)
                }
            }
        }
    }

    /**
     * Stores the signed-in user as the one CurrentUser row (type as in accountType), turns auto
     * sync on and, for Firebase, makes sure the remote user document exists.
     */
    private fun signedIn(uid: String, mail: String, nick: String, kind: Int) {
        // Every existing CurrentUser row is deleted first, so the new one is the only row and the
        // one marked current.
        SQLite.select().from(CurrentUser::class)
            .queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))
            .forEach { it.delete() }
        val user = CurrentUser()
        user.id = uid
        user.email = mail
        user.nickname = nick
        user.current = 1
        user.type = kind
        user.save()
        // Only Firebase accounts (kinds 0 and 1) get the remote user document; CloudKit (kind 2)
        // skips it.
        if (kind != 2) CloudFirebase.initUser {}
        // signedIn is reached from sign-in callbacks, so the view work runs on the UI thread.
        runOnUiThread {
            // The switch's listener stores autoSync and sets Prefs.code.
            item(R.id.set_sync).findViewById<MySwitch>(R.id.mySwitch).on = true
            describe()
        }
    }

    private fun failed(e: Exception?) {
        runOnUiThread {
            // Without an exception, or when its message is null, the generic SignInFailed text is
            // shown.
            Toast.makeText(this, e?.localizedMessage ?: getString(R.string.SignInFailed), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // PreviousActivity signals a theme change by setting code 5; this screen then rebuilds
            // itself in the new theme.
            THEME -> if (Prefs.instance.code == 5) recreate()
            GOOGLE -> google(data)
            // The result code is not read; the sign-in counts as done only if a CloudKit session
            // was stored.
            LOGIN -> if (Prefs.instance.ckSession != null) {
                // The CloudKit user record id becomes the uid; e-mail and nickname stay empty.
                CKShareOp.cusersID { id -> signedIn(id, "", "", 2) }
            }
        }
    }

    private fun google(data: Intent?) {
        try {
            // A failure here is expected to come as an exception, which is shown as a toast before
            // anything is stored.
            FirebaseLogin.instance.account(data)
        } catch (e: Exception) {
            failed(e)
            return
        }
        val account = FirebaseLogin.instance.googleInfo(this)
        val id = account?.id
        // Without the account or its id there is nothing to key the user on, so the sign-in fails.
        if (account == null || id == null) {
            failed(null)
            return
        }
        // Firestore paths are keyed by Prefs.uid (set by the e-mail sign-in); the Google id
        // takes that place.
        Prefs.instance.uid = id
        signedIn(id, account.email ?: "", account.displayName ?: "", 1)
    }
}
