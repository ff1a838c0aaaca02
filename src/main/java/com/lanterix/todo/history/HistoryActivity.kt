/*
 * Builds a history screen that lists saved entries grouped under their root records, totals
 * completed tasks and focused time, and lets the user filter the list, open settings or open a
 * chart. onCreate reads every History_Root and its History rows from the database once and
 * flattens them into one list, hs, in which each Right header comes before its Left entries.
 * HistoryAdapter shows that list, and through its default all parameter it holds hs itself, so
 * deletions reach hs while searches hand the adapter filtered copies. Both exits, the bounce
 * gesture and the back button, set Prefs.instance.code as the result.
 */
package com.lanterix.todo.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanterix.todo.R
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.History_Table
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.setting.SettingActivity
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite

import java.util.Comparator
import java.util.Timer
import java.util.TimerTask

class HistoryActivity: HAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.history)

        // Finishing the bounce gesture leaves the screen the same way back does: it reports
        // Prefs.instance.code to the caller, finishes, then plays the exit animation.
        val bl = findViewById<HBounceLayout>(R.id.bounce_layout)
        bl.setLsistener(object: HBounceLayout.Listenter{
            override fun finished() {
                setResult(Prefs.instance.code)
                finish()
                overridePendingTransition(R.anim.exit_anim, R.anim.cview_anim2)
            }
        })

        val hs = mutableListOf<Either<History,History_Root>>()

        var d = 0.0
        var nums = 0

        // roots newest first, each followed by its entries newest first
        val roots = SQLite.select().from(History_Root::class).queryList(FlowManager.getDatabaseForTable(History_Root::class.java)).sortedWith(Comparator { o1, o2 ->
            o2.key.compareTo(o1.key)
        })

            for(root in roots) {
                val temp = SQLite.select().from(History::class).where(History_Table.key.eq(root.key)).queryList(FlowManager.getDatabaseForTable(History::class.java)).sortedWith(Comparator { h1, h2 ->
                    if(h2.modify < h1.modify) -1
                    else if(h2.modify == h1.modify) 0
                    else 1
                })
                // A root with no History rows is skipped entirely, so its header, duration and
                // count never reach the list or the totals.
                if(temp.isNotEmpty()) {
                    hs.add(Either.Right(root))
                    d += root.duration
                    // The task count takes the larger of the rows found and the root's stored
                    // nums; for example a root with nums 3 and 5 rows adds 5, while one with nums
                    // 7 and 2 rows adds 7.
                    nums += maxOf(temp.size, root.nums)
                    for(t in temp.indices)
                        hs.add(Either.Left(temp[t]))

                }
            }

        println("duration: ${Util.dtext(d)}, nums: $nums")

        // hs is passed only as datas, so the adapter's all parameter defaults to this same list.
        val adapter = HistoryAdapter(hs)
        val his = findViewById<RecyclerView>(R.id.his_rview)
        his.setBackgroundColor(MTheme.bgColor)
        val manager = LinearLayoutManager(this)
        // Rows start at the top, which matches the newest-first order of hs.
        manager.stackFromEnd = false
        manager.orientation = LinearLayoutManager.VERTICAL
        his.layoutManager = manager
        his.adapter = adapter
        his.setHasFixedSize(true)

        //search

        val et = findViewById<EditText>(R.id.his_edit)
        val search = findViewById<ImageButton>(R.id.his_search)
        val set = findViewById<ImageButton>(R.id.his_set)

        search.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                im.showSoftInput(et, 0)
            }
        })

        set.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@HistoryActivity, SettingActivity::class.java)
                // onActivityResult checks request code 1 to decide whether to recreate the screen
                // after settings close.
                startActivityForResult(intent, 1)
            }
        })

        et.onFocusChangeListener = object: View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Each focus change starts its own Timer and toggles the search button 50 ms
                // later; the Timer ends its thread after that one task. TimerTask runs off the main
                // thread, so the view change is posted to the main looper.
                val timer = Timer()
                timer.schedule(object: TimerTask(){
                    override fun run() {
                        timer.cancel()
                        val handler = Handler(Looper.getMainLooper())
                        handler.post(object: Runnable{
                            override fun run() {
                                search.visibility = if(hasFocus) View.GONE else View.VISIBLE
                            }
                        })
                    }
                }, 50L)

            }
        }

        et.setOnEditorActionListener(object: TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // On Done the keyboard is hidden and the text is cleared. Clearing the text runs
                // onTextChanged with an empty query, which shows every row again. Focus is then
                // dropped, which brings the search button back through the focus listener.
                // Returning true marks the action as handled; other actions return false.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    val im1 = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    im1.hideSoftInputFromWindow(et.windowToken, 0)
                    v?.text = null
                    v?.clearFocus()
                    return true
                }
                return false
            }
        })

        et.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Headers always pass, so a root stays visible even when none of its entries
                // match. An entry matches when its content contains the typed text with case
                // counting, since ignoreCase is false. An empty query keeps every row.
                val temp = hs.mapNotNull {
                    val result = when(it) {
                        is Either.Left -> it.left.content.contains(s.toString(), false)
                        is Either.Right -> true
                    }
                    if(result) it else null
                }

                // The adapter gets a filtered copy, so hs keeps every row not deleted and each new
                // query filters the complete history.
                adapter.datas = temp.toMutableList()
                adapter.notifyDataSetChanged()
                println("current text: $s")

            }
        })

        val t1 = findViewById<TextView>(R.id.his_t1)
        val t2 = findViewById<TextView>(R.id.his_t2)
        // These totals come from the load in onCreate and are not updated when a row is deleted or
        // filtered out.
        t1.text = "$nums ${resources.getString(R.string.TaskDone)},"
        t2.text = "${Util.dtext(d)} ${resources.getString(R.string.Focused)}"

        val more = findViewById<ImageButton>(R.id.more_op)
        more.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@HistoryActivity, ChartActivity::class.java)
                startActivity(intent)
            }

        })
        findViewById<View>(R.id.his_line).setBackgroundColor(MTheme.lineColor)
        findViewById<View>(R.id.his_line_b).setBackgroundColor(MTheme.lineColor)
        findViewById<RelativeLayout>(R.id.his_bot).setBackgroundColor(MTheme.bgColor)

        t1.setTextColor(MTheme.textColor)
        t2.setTextColor(MTheme.textColor)
        more.setColorFilter(MTheme.textColor)
        search.setColorFilter(MTheme.textColor)
        set.setColorFilter(MTheme.textColor)
        et.setTextColor(MTheme.textColor)
    }

    override fun onBackPressed() {
        setResult(Prefs.instance.code)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a return from settings (request 1) with result code 5 rebuilds the activity;
        // recreate runs onCreate again, so the history, totals and MTheme colors are all read
        // afresh.
        if(requestCode == 1) {
            if(resultCode == 5)
                recreate()
        }
    }

}
