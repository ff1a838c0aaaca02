/*
 * Builds the statistics screen: a count histogram and a duration line chart over a week, month or
 * year, a weekly grid of focus time slots, and an all-time or today summary. All figures come from
 * History_Root rows keyed by day in yyyy-MM-dd form. keys() lists the day or month keys for a
 * period, datas() sums counts and durations per key, and slots() parses each day's stored slot
 * list. The charts start on the current week, and the chooser, title arrows and chart refresh
 * callbacks rebuild a chart and its title date from these same helpers.
 */
package com.lanterix.todo.history

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanterix.todo.APP
import com.lanterix.todo.R
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.History_Root_Table
import com.lanterix.todo.database.History_Table
import com.lanterix.todo.focus.SlotValue
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.daysOfMonth
import com.lanterix.todo.util.toJsonStr
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 一周七天的名称，从周日开始
 */
val weekStr =
        listOf(R.string.Sun, R.string.Mon, R.string.Tue,
                R.string.Wed, R.string.Thu, R.string.Fri, R.string.Sat).map {
            // Resolved through the application instance when the file's top-level values are first
            // touched, so APP.instance must already be set. Index 0 is Sunday, which matches
            // DAY_OF_WEEK 1 in keys().
            APP.instance!!.getString(it)
        }

class ChartActivity : HAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chart_view)

        val bar=findViewById<BarView>(R.id.barview)
        bar.listener = object:BarView.BarViewListener{
            override fun setting() {
            }
            override fun exit() {
                finish()
            }
        }
        //柱状图view
        val histogram = findViewById<HistogramView>(R.id.histogram)
        //折线图view
        val linechart = findViewById<LineGraphView>(R.id.linechart)
        //时间段图
        val focuschart = findViewById<FocusGraphView>(R.id.focuschart)

        //标题1
        val title1 = findViewById<ChartTitleView>(R.id.title1)
        //标题2
        val title2 = findViewById<ChartTitleView>(R.id.title2)
        //标题3
        val title3 = findViewById<ChartTitleView>(R.id.title3)

        val root = findViewById<RelativeLayout>(R.id.root)

        root.setBackgroundColor(MTheme.bgColor)

        title1.setTitle(resources.getString(R.string.Completed))
        title2.setTitle(resources.getString(R.string.Focused))
        title3.setTitle(resources.getString(R.string.TimeSlot))

        // The first data is for the week holding today, and titles 1 and 2 share its range text.
        val  cal=datas(DataType.WEEK,Date())
        val v1=cal.counts
        val v2=cal.durations

        title1.setDate(cal.range)
        title2.setDate(cal.range)
        title3.setDate(cal.range)

        //时间段统计 这个函数内部有更新标题 然后加载之一条数据
        val v3=slots(Date())

        /****************************方和线的x轴****************************/
        val xaxis1 = findViewById<RelativeLayout>(R.id.xaxis1)
        val xaxis2 = findViewById<RelativeLayout>(R.id.xaxis2)

        val yaxis1 = findViewById<YAxis>(R.id.yaxis1)
        val yaxis2 = findViewById<YAxis>(R.id.yaxis2)

        histogram.reset(v1,xaxis1,yaxis1)
        linechart.reset(v2,xaxis2,yaxis2)

        //时间段图数据
        focuschart.reset(v3)

        // The chart supplies the type and date to load. The handler recomputes counts for that
        // period and updates title1 to match.
        histogram.refresh = {
            val cal=datas(it.type,it.date)
                    title1.setDate(cal.range)
                    histogram.reset(cal.counts,xaxis1,yaxis1)
        }

        linechart.refresh = {
            val cal=datas(it.type,it.date)
                    title2.setDate(cal.range)
                    linechart.reset(cal.durations,xaxis2,yaxis2)
        }

        //更新时间段图的x轴
        val fXaxis = findViewById<LinearLayout>(R.id.f_xaxis)
        // 24 labels with zero width and weight 1 share the row equally, one per hour from 0 to 23.
        for(i in 0..23){
            val txt = TextView(this)
            txt.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            txt.text = "$i"
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10f)
            txt.setTextColor(MTheme.textColor)
            val param = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            param.weight = 1f
            fXaxis.addView(txt,param)
        }
        //更新时间段图的y轴星期文字
        val fYaxis = findViewById<LinearLayout>(R.id.f_yaxis)
        // Seven equal-height rows, Sunday first, in the same order in which slots() returns the
        // week's days.
        for(i in 0..6){
            val rl = RelativeLayout(this)
            val txt = TextView(this)
            val param = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            param.addRule(RelativeLayout.CENTER_VERTICAL)
            txt.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10f)
            txt.text =weekStr[i]
            txt.setTextColor(MTheme.textColor)
            rl.addView(txt,param)
            val param2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0)
            param2.weight = 1f
            fYaxis.addView(rl,param2)
        }

        val chooseB1=findViewById<ChartChooseView>(R.id.choose_b1)
        val chooseB2=findViewById<ChartChooseView>(R.id.choose_b2)

        // The type is stored on the chart before reloading with the chart's own date, so later
        // refresh calls carry it.
        chooseB1.choose = {
            histogram.type=it
            val cal=datas(it,histogram.date)
                    title1.setDate(cal.range)
                    histogram.reset(cal.counts,xaxis1,yaxis1)
        }

        chooseB2.choose = {
            linechart.type=it
            val cal=datas(it,linechart.date)
            title2.setDate(cal.range)
            linechart.reset(cal.durations,xaxis2,yaxis2)
        }

        // The arrow direction (true for previous) is handed to the chart's onSwipeEnd. The time
        // slot grid handles its own arrows further down instead.
        title1.switch = {
            histogram.onSwipeEnd(it)
        }

        title2.switch = {
            linechart.onSwipeEnd(it)
        }

        // Date of the week shown in the time slot grid. It is kept apart from the two charts'
        // dates and moves one week per arrow press.
        var focusDate=Date()
        title3.switch = {
            //切换到上一周或下一周数据
            val ca = Calendar.getInstance()
            ca.time = focusDate
            // it == true goes back one week. add() carries into the neighbouring year, also from
            // the last days of December that already count as week 1.
            ca.add(Calendar.WEEK_OF_YEAR,if(it)-1 else 1)
            focusDate = ca.time

            val v3=slots(focusDate)
                    focuschart.reset(v3)
        }

        val topview=findViewById<ChartTopView>(R.id.topview)
        // 0 asks for all-time totals; any other value asks for today's row alone.
        topview.refresh = {
            if(it==0){
                val ro = SQLite.select().from(History_Root::class).queryList(FlowManager.getDatabaseForTable(History_Root::class.java))
                var duration = 0.0
                var nums = 0
                // One History query runs per day row, and the rows it fetches are only counted.
                for(i in ro){
                    val datas = SQLite.select().from(History::class).where(History_Table.key.eq(i.key)).queryList(FlowManager.getDatabaseForTable(History::class.java))
                    duration += i.duration
                    // The day's count is the larger of the stored nums and the number of History
                    // rows with its key: nums 3 with 5 rows adds 5.
                    nums += if(datas.size > i.nums) datas.size else i.nums
                }
                ChartTopView.ShowData(nums,duration)
            } else {
                val dayFormat = SimpleDateFormat("yyyy-MM-dd")
                // Today's key uses the same yyyy-MM-dd form as the stored rows. A missing row
                // shows zeros.
                val id = dayFormat.format(Date())
                val ro = SQLite.select().from(History_Root::class).where(History_Root_Table.key.eq(id)).queryList(FlowManager.getDatabaseForTable(History_Root::class.java))
                val d = ro.firstOrNull()
                if(d!=null)
                    ChartTopView.ShowData(d.nums,d.duration)
                else ChartTopView.ShowData(0,0.0)
            }
        }
        topview.format()


        val lines = arrayOf(R.id.p_line_1,R.id.p_line_2,R.id.p_line_3,R.id.p_line_4)
        for(i in lines){
            findViewById<View>(i).setBackgroundColor(Color.parseColor("#00000000"))
        }
        val lines2 = arrayOf(R.id.p_line_1,R.id.p_line_3)
        for(i in lines2){
            findViewById<View>(i).setBackgroundColor(MTheme.lineColor)
        }
    }

    /**
     * counts holds the counts per key, durations the durations per key, and range the date range
     * text for the title.
     */
    class Calculation(val counts:List<Pair<String, Int>>,val durations:List<Pair<String, Double>>,val range:String)

    /**
     * Builds one entry per key from keys(), in key order, with 0 and 0.0 for keys that have no
     * stored row. Chart lengths therefore equal the key count: 7 for a week, the month's day count
     * for a month, or 12 for a year.
     */
    private fun datas(type:DataType,date:Date):Calculation{
        val ks = keys(type,date)
        val counts = ArrayList<Pair<String, Int>>()
        val durations = ArrayList<Pair<String, Double>>()
        /**
         * Every History_Root row is loaded and then matched in memory.
         */
        val roots = SQLite.select().from(History_Root::class).queryList(FlowManager.getDatabaseForTable(History_Root::class.java))
        val range = when(type){
            DataType.YEAR->{
                val s1 = ks.first()
                val s2 = ks.last()
                for(i in ks){
                    // A month key (yyyy-MM) matches every day key of that month by substring. The
                    // sums use reduce, which is only reached when the filtered list is non-empty.
                    val monthRoots = roots.filter { root ->
                        root.key.contains(i)
                    }
                    if(monthRoots.isNotEmpty()){
                        counts.add(Pair<String, Int>(i,monthRoots.map { it.nums }.reduce { acc, j -> acc+j }))
                        durations.add(Pair<String,Double>(i,monthRoots.map { it.duration }.reduce { acc, j -> acc+j }))
                    } else {
                        counts.add(Pair<String,Int>(i,0))
                        durations.add(Pair<String, Double>(i,0.0))
                    }
                }
                "$s1~$s2"
            }
            else->{
                for(i in ks){
                    val root = roots.firstOrNull {
                        it.key == i
                    }
                    if(root!=null){
                        counts.add(Pair<String, Int>(i,root.nums))
                        durations.add(Pair<String,Double>(i,root.duration))
                    } else {
                        counts.add(Pair<String,Int>(i,0))
                        durations.add(Pair<String, Double>(i,0.0))
                    }
                }
                val s1 = ks.first().split("-").first()
                // substring(5) drops the year and its dash, so the range reads first MM-dd~last
                // MM-dd. The year branch keeps full yyyy-MM keys.
                val s2 = ks.first().substring(5)
                val s3 = ks.last().substring(5)
                "$s2~$s3"
            }
        }

        return Calculation(counts,durations,range)
    }
    /**
     * Returns exactly seven pairs, one per day key of the week holding date. It also writes that
     * week's MM-dd range into title3, so the title follows every call.
     */
    private fun slots(date: Date):List<Pair<String,List<SlotValue>>>{
        val ks = keys(DataType.WEEK,date)
        val title3 = findViewById<ChartTitleView>(R.id.title3)
        val s1 = ks.first().substring(5)
        val s3 = ks.last().substring(5)
        title3.setDate("$s1~$s3")
        // Only the week's rows are fetched, using an IN over the seven keys.
        val roots = SQLite.select().from(History_Root::class).where(History_Root_Table.key.`in`(ks)).queryList(FlowManager.getDatabaseForTable(History_Root::class.java))
        val res = ArrayList<Pair<String,List<SlotValue>>>()
        for(i in ks){
            val root = roots.firstOrNull {
                it.key == i
            }
            if(root!=null){
                val list = root.slotdata
                if(list!=null){
                    // slotdata is turned back into JSON text and parsed with Gson into SlotValue
                    // objects. A day with no row, or with no slotdata, gets an empty list.
                    val json = list.toJsonStr()
                    val type = object : TypeToken<List<SlotValue>>(){}.type
                    val daySlots = Gson().fromJson<List<SlotValue>>(json, type)
                    res.add(Pair(i,daySlots))
                }
                else {
                    res.add(Pair(i,ArrayList<SlotValue>()))
                }
            } else {
                res.add(Pair(i,ArrayList<SlotValue>()))
            }
        }
        return res
    }
    /**
     * Keys are yyyy-MM-dd days for WEEK and MONTH and yyyy-MM months for YEAR. The fields set on
     * ca keep the year of date and, for weeks, the week of date.
     */
    private fun keys(type: DataType,date: Date=Date()):List<String>{
        val ret = ArrayList<String>()
        val dayFormat = SimpleDateFormat("yyyy-MM-dd")
        val monthFormat = SimpleDateFormat("yyyy-MM")
        val ca = Calendar.getInstance()
        ca.time = date
        // The month length comes from the 1-based month, because Calendar.MONTH counts from 0.
        val count = daysOfMonth(ca.get(Calendar.YEAR),ca.get(Calendar.MONTH)+1)
        System.out.println("count: $count ${ca.get(Calendar.MONTH)}")
        ca.time = date
        when(type){
            DataType.WEEK->{
                for(i in 1..7){
                    // DAY_OF_WEEK 1 to 7 runs from Sunday to Saturday, and setting it moves ca
                    // within the calendar week that holds date.
                    ca.set(Calendar.DAY_OF_WEEK,i)
                    val id = dayFormat.format(ca.time)
                    ret.add(id)
                }
            }
            DataType.MONTH->{
                for(i in 1..count){
                    ca.set(Calendar.DAY_OF_MONTH,i)
                    val id = dayFormat.format(ca.time)
                    ret.add(id)
                }
            }
            DataType.YEAR->{
                // From the first day, so a 29th to 31st does not roll a short month into the next.
                ca.set(Calendar.DAY_OF_MONTH,1)
                for(i in 0..11){
                    // MONTH 0 to 11, with the day already at 1, gives the twelve months of date's
                    // year.
                    ca.set(Calendar.MONTH,i)
                    val id = monthFormat.format(ca.time)
                    ret.add(id)
                }
            }
            else->{
            }
        }


        return ret
    }
}
