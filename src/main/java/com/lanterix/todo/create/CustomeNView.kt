/*
 * Lets the user build a custom repeat rule on a full-screen RelativeLayout and hands it back as a
 * CustomMode through the callback given to the two-argument constructor. The init block inflates
 * custom_noti, fills five spinners and three selection grids, and registers this view as the
 * listener of every spinner. As a result, onItemSelected is the single place where spinner choices
 * reach the private fields, while the grids write their selections straight into weekNumbers,
 * monthNumbers and dayNumbers. When the bar's setting action fires, the current mode and fields
 * become a CustomMode, which is passed to the callback before the view animates out and detaches
 * itself; the exit action passes null instead.
 */
package com.lanterix.todo.create

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanterix.todo.R
import com.lanterix.todo.notification.CustomMode
import com.lanterix.todo.notification.Months
import com.lanterix.todo.notification.WeekOfMonths
import com.lanterix.todo.notification.WeekOfYears
import com.lanterix.todo.notification.Weeks
import com.lanterix.todo.notification.Years
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.interpolate

class CustomeNView(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int): RelativeLayout(context, attributeSet, defStyleAttr), AdapterView.OnItemSelectedListener {

    /**
     * Kinds of rule the view can build: day and week repeat units, mm/mw for monthly by date or by
     * weekday, and ym/yw for yearly by date or by weekday. onItemSelected keeps it in step with
     * the unit and date-or-week spinners.
     */
    enum class ModeType {
        day, week, mm, mw, ym, yw
    }

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    /**
     * Receives the built rule, or null on exit. Only the callback constructor sets it, and both
     * bar actions dereference it with !!, so a view built through the AttributeSet constructors
     * throws if either action fires.
     */
    private var callback: ((CustomMode?)->Unit)? = null

    constructor(context: Context, callback: ((CustomMode?)->Unit)): this(context, null, 0) {
        this@CustomeNView.callback = callback
    }


    /**
     * Defaults match each spinner's first entry: daily, every 1, first ordinal, weekday 1 (Sun),
     * and by date rather than by weekday.
     */
    private var mode = ModeType.day
    private var frequency = 1
    private var num = 1
    private var weekday = 1
    private var isWeek = false

    /**
     * These stay empty until the matching grid reports a selection, so a rule built without
     * touching a grid carries an empty array.
     */
    private var weekNumbers = intArrayOf()
    private var monthNumbers = intArrayOf()
    private var dayNumbers = intArrayOf()

    private var frequencySpinner: Spinner? = null
    private var unitSpinner: Spinner? = null
    private var dateOrWeekSpinner: Spinner? = null
    private var ordinalSpinner: Spinner? = null
    private var weekdaySpinner: Spinner? = null

    private var weeksView: LinearLayout? = null
    private var monthsView: LinearLayout? = null
    private var daysView: LinearLayout? = null
    private var monthYearRow: LinearLayout? = null
    private var monthWeekRow: LinearLayout? = null


    /**
     * Detaches only when the parent is a ViewGroup; with no parent it does nothing.
     */
    fun removeFromParent() {
        parent?.also {
            if (it is ViewGroup) {
                it.removeView(this)
            }
        }
    }

    /**
     * Plays cview_anim2 on this view and detaches only in onAnimationEnd, so the view stays in the
     * hierarchy for the whole exit animation.
     */
    fun close() {
        AnimationUtils.loadAnimation(context, R.anim.cview_anim2).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    removeFromParent()
                }
            })
            this@CustomeNView.startAnimation(this)
        }
    }
    init {
        LayoutInflater.from(context).inflate(R.layout.custom_noti, this)
        // Theme colours are read once here, so later MTheme changes do not recolour an open view.
        setBackgroundColor(MTheme.bgColor)
        findViewById<TextView>(R.id.eachText).setTextColor(MTheme.textColor)
        findViewById<BarView>(R.id.barview).listener = object: BarView.BarViewListener{
            override fun exit() {
                // Reports null, then closes the same way setting does.
                callback!!.invoke(null)
                close()
            }

            override fun setting() {

                // Maps mode to the matching CustomMode. Year modes pass no frequency, and the
                // weekday modes wrap the single chosen weekday in a one-element array. num is
                // 1..5, or -1 for the last ordinal.
                val customMode: CustomMode = when (mode) {
                    ModeType.day -> CustomMode(frequency)
                    ModeType.week -> CustomMode(Weeks(weekNumbers, frequency))
                    ModeType.mm -> CustomMode(Months(dayNumbers, frequency))
                    ModeType.mw -> CustomMode(WeekOfMonths(intArrayOf(weekday), frequency, num))
                    ModeType.ym -> CustomMode(Years(dayNumbers, monthNumbers))
                    ModeType.yw -> CustomMode(WeekOfYears(intArrayOf(weekday), num, monthNumbers))
                }
                // The callback runs before the exit animation starts, so the caller gets the rule
                // while this view is still attached.
                callback!!.invoke(customMode)
                close()
            }
        }

        frequencySpinner = findViewById(R.id.s1)
        unitSpinner = findViewById(R.id.s2)
        dateOrWeekSpinner = findViewById(R.id.s3)
        ordinalSpinner = findViewById(R.id.s4)
        weekdaySpinner = findViewById(R.id.s5)



        // Frequency entries are the strings 1..100, so position p means every p+1 units.
        SpinnerAdapter(context, R.layout.spinner_item1, nums()).apply {
            setDropDownViewResource(R.layout.spinner_item2)
            frequencySpinner?.adapter = this
        }
        frequencySpinner?.onItemSelectedListener = this
        frequencySpinner?.background?.setColorFilter(MTheme.textColor, PorterDuff.Mode.SRC_ATOP)

        // Unit positions 0..3 are Day, Week, Month and Year, and onItemSelected relies on this
        // order for both visibility and mode.
        SpinnerAdapter(context, R.layout.spinner_item1, listOf(R.string.Day, R.string.Week, R.string.Month, R.string.Year).map { resources.getString(it) }).apply {
            setDropDownViewResource(R.layout.spinner_item2)
            unitSpinner?.adapter = this
        }
        unitSpinner?.onItemSelectedListener = this
        unitSpinner?.background?.setColorFilter(MTheme.textColor, PorterDuff.Mode.SRC_ATOP)

        // Position 0 means by date and 1 means by weekday; isWeek is derived from it.
        SpinnerAdapter(context, R.layout.spinner_item2, listOf(R.string.Date, R.string.Week).map { resources.getString(it) }).apply {
            setDropDownViewResource(R.layout.spinner_item2)
            dateOrWeekSpinner?.adapter = this
        }
        dateOrWeekSpinner?.onItemSelectedListener = this
        dateOrWeekSpinner?.background?.setColorFilter(MTheme.textColor, PorterDuff.Mode.SRC_ATOP)

        SpinnerAdapter(context, R.layout.spinner_item2, listOf(R.string.First, R.string.Second, R.string.Third, R.string.Fourth, R.string.Fifth, R.string.TheLast).map { resources.getString(it) }).apply {
            setDropDownViewResource(R.layout.spinner_item2)
            ordinalSpinner?.adapter = this
        }
        ordinalSpinner?.onItemSelectedListener = this
        ordinalSpinner?.background?.setColorFilter(MTheme.textColor, PorterDuff.Mode.SRC_ATOP)

        SpinnerAdapter(context, R.layout.spinner_item2, listOf(R.string.Sun, R.string.Mon, R.string.Tue, R.string.Wed, R.string.Thu, R.string.Fri, R.string.Sat).map { resources.getString(it) }).apply {
            setDropDownViewResource(R.layout.spinner_item2)
            weekdaySpinner?.adapter = this
        }
        weekdaySpinner?.onItemSelectedListener = this
        weekdaySpinner?.background?.setColorFilter(MTheme.textColor, PorterDuff.Mode.SRC_ATOP)


        weeksView = findViewById(R.id.weeks)
        monthsView = findViewById(R.id.months)
        daysView = findViewById(R.id.days)
        monthYearRow = findViewById(R.id.fre)
        monthWeekRow = findViewById(R.id.mweeks)

        findViewById<RecyclerView>(R.id.rview1).apply {
            // Seven columns lay out Sun..Sat in a single row.
            layoutManager = GridLayoutManager(context, 7).also {
                it.orientation = GridLayoutManager.VERTICAL
            }
            adapter = CustomNAdapter(listOf(R.string.Sun, R.string.Mon, R.string.Tue, R.string.Wed, R.string.Thu, R.string.Fri, R.string.Sat).map { resources.getString(it) }) {
                // Each report replaces the array rather than adding to it.
                weekNumbers = it.toIntArray()
            }
        }
        findViewById<RecyclerView>(R.id.rview2).apply {
            // Six columns put the twelve months in two rows.
            layoutManager = GridLayoutManager(context, 6).also {
                it.orientation = GridLayoutManager.VERTICAL
            }
            adapter = CustomNAdapter(months()) {
                monthNumbers = it.toIntArray()
            }
        }
        findViewById<RecyclerView>(R.id.rview3).apply {
            // Seven columns put days 1..31 into five rows, with the last row holding 29..31.
            layoutManager = GridLayoutManager(context, 7).also {
                it.orientation = GridLayoutManager.VERTICAL
            }
            adapter = CustomNAdapter(days()) {
                dayNumbers = it.toIntArray()
            }
        }
    }

    /**
     * Labels for the day grid; months and nums build 1..12 and 1..100 the same way.
     */
    private fun days(): List<String> {
        val items = mutableListOf<String>()
        for (i in 1..31) {
            items.add("$i")
        }
        return items
    }

    private fun months(): List<String> {
        val items = mutableListOf<String>()
        for (i in 1..12) {
            items.add("$i")
        }
        return items
    }

    private fun nums(): List<String> {
        val nums = mutableListOf<String>()
        for (i in 1..100) {
            nums.add("$i")
        }
        return nums
    }

    // Consume all touches so they don't reach the views underneath
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Every spinner shares this listener, so the branch is picked by comparing parent with each
     * stored spinner reference.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent) {
            frequencySpinner -> {
                frequency = position + 1
            }
            unitSpinner -> {
                // Week shows the weekday grid, Year shows the month grid, and both Month and Year
                // show the row holding the date-or-week choice. The day grid or the
                // weekday-of-month row then follows isWeek.
                weeksView?.visibility = if(position == 1) View.VISIBLE else View.GONE
                monthsView?.visibility = if(position == 3) View.VISIBLE else View.GONE
                monthYearRow?.visibility = if(position == 2 || position == 3) View.VISIBLE else View.GONE
                daysView?.visibility = if(position in 2..3 && !isWeek) View.VISIBLE else View.GONE
                monthWeekRow?.visibility = if(position in 2..3 && isWeek) View.VISIBLE else View.GONE
                // Example: unit Month with isWeek true gives mw, and unit Year with isWeek false
                // gives ym.
                mode = when(position) {
                    0 -> ModeType.day
                    1 -> ModeType.week
                    2 -> if (isWeek) ModeType.mw else ModeType.mm
                    else -> if (isWeek) ModeType.yw else ModeType.ym
                }
            }
            dateOrWeekSpinner -> {
                // Any position other than 0 counts as by weekday.
                isWeek = position != 0
                // Month or year unit is currently shown
                var isY = monthYearRow?.visibility == View.VISIBLE
                if (!isY) {
                    isY = monthsView?.visibility == View.VISIBLE
                }
                // The day grid and the weekday-of-month row swap only while a month or year unit
                // is showing; otherwise both stay hidden.
                daysView?.visibility = if (position == 0 && isY) View.VISIBLE else View.GONE
                monthWeekRow?.visibility = if (position == 1 && isY) View.VISIBLE else View.GONE
                // Only month and year modes change here; for example, mm becomes mw at position 1.
                // Day and week keep their mode, and a later switch of the unit to Month or Year
                // picks up isWeek instead.
                mode = when(mode) {
                    ModeType.mm, ModeType.mw -> {
                        if (position == 0) {
                            ModeType.mm
                        } else ModeType.mw
                    }
                    ModeType.ym, ModeType.yw -> {
                        if (position == 0) {
                            ModeType.ym
                        } else ModeType.yw
                    }
                    else ->  mode
                }
            }
            ordinalSpinner -> {
                // Positions 0..4 give 1..5; TheLast (5) is -1, Calendar's last DAY_OF_WEEK_IN_MONTH.
                num = if (position == 5) -1 else position + 1
            }
            weekdaySpinner -> {
                // Positions 0..6 (Sun..Sat) give weekday 1..7.
                weekday = position + 1
            }
        }

    }

    /**
     * Themed adapter that renders drop-down rows from spinner_item2 and the closed spinner from
     * spinner_item1, reusing convertView when one is given.
     */
    inner class SpinnerAdapter(context: Context, id: Int, var objects: List<String>): ArrayAdapter<String>(context, id, objects) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The cast requires the root of spinner_item2 to be a TextView. The row background
            // comes from interpolate between bgColor and textColor with factor 0.03.
            return ((convertView ?: LayoutInflater.from(context).inflate(R.layout.spinner_item2, parent, false)) as TextView).apply {
                text = objects[position]
                setTextColor(MTheme.textColor)
                setBackgroundColor(
                    Color.valueOf(MTheme.bgColor)
                        .interpolate(Color.valueOf(MTheme.textColor), 0.03f)
                )
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // This always inflates spinner_item1, so the layout id passed to the constructor does
            // not choose the closed view's layout.
            return ((convertView ?: LayoutInflater.from(context).inflate(R.layout.spinner_item1, parent, false)) as TextView).apply {
                text = objects[position]
                setTextColor(MTheme.textColor)
            }
        }
    }
}
