/*
 * Runs an entry sheet for a new to-do, or for editing one when the intent carries "rid", and saves
 * it through DBFlow. onCreate wires the text field, the accessory bar and a soft-keyboard
 * listener, then opens the keyboard after 200 ms. Picking calendar or location records the choice
 * in showtype and hides the keyboard; the keyboard-hide callback then slides in the matching
 * panel, sized to the last measured keyboardHeight. The panels report back through the inner
 * listener classes, which either reopen the keyboard or call create and finish. create writes the
 * Record, registers alarm or position strings in Prefs and returns the result to the caller or
 * refreshes widgets.
 */
package com.lanterix.todo.create

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.lanterix.todo.R
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Record_Table
import com.lanterix.todo.login.LPrivacyDialog
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.notification.MyAlarm
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.payment.PaymentActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.locale
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import java.util.Timer
import java.util.TimerTask

class NewActivity: HAppCompatActivity() {
    var editText: EditText? = null
    /**
     * Created lazily by showPicker and reused afterwards; it stays null until the calendar option
     * is first shown.
     */
    var datePicker: MDatePickerView?=null
    var lview: LocationView?=null
    private var priority = 0
    /**
     * Fallback in pixels until the first keyBoardShow call replaces it with the measured height;
     * it sets the height of both panels and how far they are pushed below the screen.
     */
    var keyboardHeight = 700
    /**
     * Written by the accessory bar and read only in keyBoardHide, so it decides which panel
     * appears once the keyboard is gone.
     */
    var showtype=SHOWTYPE.INPUT

    enum class SHOWTYPE {
        LOCATION,
        CALENDAR,
        SPEECH,
        INPUT
    }
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.new_view)
        // Tapping the area outside the sheet closes the screen without going through create.
        findViewById<View>(R.id.touchView).setOnClickListener { finish() }
        val newInputView=findViewById<NewInputView>(R.id.input_edittext)
        editText= newInputView.findViewById(R.id.input_text)
        editText?.setFocusable(true)
        editText?.setFocusableInTouchMode(true)
        editText?.requestFocus()
        // A high line limit with horizontal scrolling off makes long text wrap onto new lines
        // inside the field.
        editText?.setMaxLines(1000)
        editText?.setHorizontallyScrolling(false)
        editText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                System.out.println("actionID: " + actionId + " " + event?.getAction())
                // The Done key saves with an empty Remind(0) and closes the screen.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    create(Remind(0))
                    finish()
                    System.out.println("return key down")
                    return true
                }
                return false
            }
        })
        // When the field regains focus, any open panel gets a negative bottom margin of
        // keyboardHeight, so it sits below the screen while the keyboard takes its place.
        editText?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    System.out.println("hasFocus")
                    if (lview?.getLayoutParams() != null) {
                        val layoutParams =  lview?.getLayoutParams() as RelativeLayout.LayoutParams
                        layoutParams.bottomMargin = -keyboardHeight
                    }
                    if (datePicker?.getLayoutParams() != null) {
                        val layoutParams = datePicker?.getLayoutParams() as RelativeLayout.LayoutParams
                        layoutParams.bottomMargin = -keyboardHeight
                    }
                } else {
                    System.out.println("no focus")
                }
            }
        })
        val input=findViewById<AccsessaryInput>(R.id.input_a_view)
        // Options 1, 2 and 3 set speech, calendar or location, with location only for paid users.
        // Any option below 4 hides the keyboard, and the hide callback acts on showtype. For
        // example, option 3 without payment still hides the keyboard but leaves the previous
        // showtype in place.
        input.listener = object : AccsessaryInput.AccessartListener {
            override fun priorityChange(option: Int) {
                priority = option
            }

            override fun selected(option: Int) {
                System.out.println(option.toString())
                when (option) {
                    1 -> showtype=SHOWTYPE.SPEECH
                    2 -> showtype=SHOWTYPE.CALENDAR
                    3 -> if(PaymentActivity.checkHasPay(this@NewActivity))showtype=SHOWTYPE.LOCATION
                }
                if (option < 4) {
                    hidInput()
                    editText?.clearFocus()
                }
            }
        }

        // TimerTask runs on a background thread, so the keyboard call is posted back to the UI
        // thread.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread { showInput() }
            }
        }, 200)
        SoftKeyBoardListener(this, object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            override fun keyBoardHide(height: Int) {
                val layoutParams = input.getLayoutParams() as RelativeLayout.LayoutParams
                // With the keyboard gone, the bar's bottom edge is moved 150 pixels below the
                // parent's bottom.
                layoutParams. bottomMargin = -150
                input.setLayoutParams(layoutParams)
                when (showtype) {
                    SHOWTYPE.CALENDAR -> showPicker()
                    SHOWTYPE.LOCATION -> showMap()
                    else -> {}
                }
            }
            override fun keyBoardShow(height: Int) {
                val relativeLayout = findViewById<RelativeLayout>(R.id.new_view)
                val rect = Rect()
                relativeLayout.getWindowVisibleDisplayFrame(rect)
                System.out.println("root height: " + relativeLayout.getHeight() + " " + rect.height() + " " + height)
                val layoutParams = input.getLayoutParams() as RelativeLayout.LayoutParams
                // Root view height equals the visible frame when the window has already resized
                // above the keyboard, so the bar needs no margin; otherwise it is lifted by the
                // keyboard height.
                if (relativeLayout.getHeight() == rect.height()) {
                    layoutParams.bottomMargin = 0
                } else {
                    layoutParams.bottomMargin = height
                }
                input.setLayoutParams(layoutParams)
                // The measured height is kept so that panels created later match the keyboard's
                // size.
                keyboardHeight = height
                // The panels play the exit animation, and only when it ends are they moved below
                // the screen by the keyboard height.
                val loadAnimation = AnimationUtils.loadAnimation(this@NewActivity, R.anim.cview_anim2)
                loadAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        if (lview?.getLayoutParams() != null) {
                            val layoutParams =  lview?.getLayoutParams() as RelativeLayout.LayoutParams
                            layoutParams.bottomMargin = -height
                        }
                        if (datePicker?.getLayoutParams() != null) {
                            val layoutParams = datePicker?.getLayoutParams() as RelativeLayout.LayoutParams
                            layoutParams.bottomMargin = -height
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {

                    }
                })
                // Only panels already attached to the layout have layout params, so only those are
                // animated.
                if(lview?.getLayoutParams()!=null) {
                    lview?.startAnimation(loadAnimation)
                }
                if(  datePicker?.getLayoutParams() != null) {
                    datePicker?.startAnimation(loadAnimation)
                }
            }
        })
        try {
            // Editing mode: the record with this id fills the field and the cursor is placed after
            // its last character. Query errors are printed and the field stays empty.
            val rid = getIntent().getStringExtra("rid")
            val records = SQLite.select().from(Record::class).where(Record_Table.id.eq(rid)).queryList(FlowManager.getDatabaseForTable(
                Record::class.java))
            if (records.isNotEmpty()) {
                editText?.setText(records[0].content)
                editText?.setSelection(records[0].content.length)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        theme()
    }
    private fun theme() {
        findViewById<RelativeLayout>(R.id.new_view).setBackgroundColor(MTheme.bgColor)
    }

    /**
     * The string "input_method" is the input method service name, so the cast to
     * InputMethodManager holds.
     */
    fun showInput() {
        editText?.requestFocus()
        ((editText?.getContext()?.getSystemService("input_method")) as InputMethodManager).showSoftInput(editText, 0)
    }
    fun hidInput() {
        ((editText?.context?.getSystemService("input_method")!!) as InputMethodManager).hideSoftInputFromWindow(window.peekDecorView().windowToken, 0)
    }

    override fun onDestroy() {

        // The location view is forwarded the activity's destroy, resume, pause and save-state
        // calls so it follows the same lifecycle.
        lview?.onDestory()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        lview?.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Passing 0 for both animations turns off the window transition when the screen pauses.
        overridePendingTransition(0, 0)
        lview?.onPause()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        lview?.onSaveInstanceState(bundle)
    }

    fun showMap() {
        System.out.println("show map")
        // Permissions are requested only after the privacy dialog is accepted; the map panel opens
        // either way.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // Asks for fine and background location together under code 1001, which
            // onRequestPermissionsResult checks.
            LPrivacyDialog.show(this) { requestPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"), 1001) }
        }
        // The view is built only once. On later calls its bottom margin is reset to 0, which
        // undoes the negative margin set when the keyboard returned.
        if( lview==null) {
            lview = LocationView(this)
            lview?.listener = MyLocationViewListener()
            val relativeLayout = findViewById<RelativeLayout>(R.id.new_view)
            // The panel takes the keyboard's height at the bottom of the screen.
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, keyboardHeight)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            relativeLayout.addView(lview, layoutParams)
        }else{
            val layoutParams = lview?.getLayoutParams() as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = 0
        }
        val loadAnimation = AnimationUtils.loadAnimation(this, R.anim.cview_anim)
        lview?.startAnimation(loadAnimation)

    }

    inner class MyLocationViewListener : LocationView.LocationListener {
        /**
         * Option 0 goes back to typing. Option 1 saves with the given reminder and closes, but
         * when the reminder is null it closes without saving.
         */
        override fun selected(option: Int, reminder:Remind?) {
            when (option) {
                0 -> showInput()
                1 -> {
                    reminder?.let { create(it) }
                    finish()
                }
            }
        }
        override fun collectTaps() {
            // Shows a one-button dialog with the localized text from saveLocation1 and takes no
            // further action.
            val builder = AlertDialog.Builder(this@NewActivity)
            builder.setTitle(locale(R.string.saveLocation1))
            builder.setNegativeButton("OK", null)
            builder.show()
        }
    }
    inner class MyDateViewListener : MDatePickerView.DateListener {
        /**
         * Same protocol as the location listener, except that the reminder is never null, so
         * option 1 always calls create.
         */
        override fun selected(option: Int, remind: Remind) {
            when (option) {
                0 -> showInput()
                1 -> {
                    create(remind)
                    finish()
                }
            }
        }
    }
    fun showPicker() {
        // Existence is tested through layout params, which are non-null only once the picker has
        // been added to the layout.
        if (datePicker?.getLayoutParams() == null) {
            val relativeLayout = findViewById<RelativeLayout>(R.id.new_view)
            datePicker = MDatePickerView(this)
            datePicker?.listener = MyDateViewListener()
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, keyboardHeight)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            relativeLayout.addView(datePicker, layoutParams)
        }else{
            val layoutParams = datePicker?.getLayoutParams() as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = 0
        }
        val loadAnimation = AnimationUtils.loadAnimation(this, R.anim.cview_anim)
        datePicker?.startAnimation(loadAnimation)
    }

    private fun create(remind: Remind) {
        // Empty text saves nothing and only sets result code 1 with no data.
        if (editText?.getText().toString().length == 0) {
            setResult(1)
            return
        }
        try {
            val zoneId = getIntent().getStringExtra("zoneid")
            // Without a "zoneid" extra nothing is written and no result is set.
            if (zoneId != null) {
                val rid = getIntent().getStringExtra("rid")
                val fromWidget: Boolean = getIntent().getBooleanExtra("fromWidget", false)
                val intent = Intent()
                val record: Record?
                if (rid != null) {
                    intent.putExtra("update", true)
                    record = SQLite.select().from(Record::class).where(Record_Table.id.eq(rid)).queryList(FlowManager.getDatabaseForTable(
                        Record::class.java)).firstOrNull()
                    if (record != null) {
                        record.modify = System.currentTimeMillis()
                        // The old reminder goes, as on delete, before the new one is set.
                        MyAlarm.instance.cancelAlarm(record.id)
                    }
                    if (record != null) {
                        record.true_order = (System.currentTimeMillis()).toDouble() / 1000.0
                    }
                } else {
                    record = Record()
                    // A new record's rname is built from the id that the Record constructor has
                    // already assigned.
                    record.rname = ("content:" + record.id)
                }
                if (record != null) {
                    record.content = (editText?.getText().toString())
                }
                if (record != null) {
                    record.x_remind = (remind.toByte())
                }
                if (record != null) {
                    record.pid = (zoneId)
                }
                if (record != null) {
                    record.priority = priority
                }
                if (record != null) {
                    record.save()
                }
                // If "rid" matched no row, record is null here, and the resulting exception ends
                // the method in the empty catch, so no result is set.
                val id = record!!.id
                //here set reminder
                intent.putExtra("id", id)
                // A date reminder adds the record's rstr to the ALARM set and schedules it, unless
                // rstr is empty. A position reminder only adds rstr to the POSITION set, with no
                // alarm.
                if (remind.date != null) {
                    val rstr = record.rstr()
                    if (rstr != "") {
                        Prefs.getInstance().ALARM.add(rstr)
                        MyAlarm.instance.setAlarm(rstr)
                    }
                } else if (remind.position != null) {

                    Prefs.getInstance().POSITION.add(record.rstr())
                }
                // Widget launches refresh widgets through a broadcast limited to this package.
                // Other callers get code 1 with the id and, for edits, the update flag.
                if (fromWidget) {
                    sendBroadcast(Intent("android.appwidget.action.APPWIDGET_UPDATE", null).setPackage(packageName))
                } else {
                    setResult(1, intent)
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun onBackPressed() {
        // Back returns code 1 with no data, the same code create sets for empty text.
        setResult(1)
        super.onBackPressed()
    }

    // The location permission asked for in showMap: once granted, location reminders are polled.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) MyAlarm.instance.pAlarm()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        System.out.println("request code: $requestCode")
        // When the activity started with request code 50 returns, the keyboard is reopened after
        // the same 200 ms delay used in onCreate.
        if (requestCode == 50) {
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                       showInput()
                    }
                }
            }, 200)
        }
    }
}
