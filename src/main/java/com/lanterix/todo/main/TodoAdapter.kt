/*
 * Binds a list of Record objects to swipeable rows, using one of two layouts depending on what the
 * reminder parses to. Each bound row gets its own handlers for delete, edit, tap and
 * swipe-to-toggle-finished. These handlers capture the adapter position at bind time, so every
 * change to the list is followed by rebinding the whole range. Toggling or reordering a record
 * updates modify and true_order, saves it and sends it to Cloud, and finishing a record also
 * writes a History entry. Tap handling shares the pclick state, so a first tap waits up to 250 ms
 * to learn whether it becomes a double tap.
 */
package com.lanterix.todo.main

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.lanterix.todo.R
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.notification.MyAlarm
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.request.Cloud
import com.lanterix.todo.util.MTheme

import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

/**
 * onItemClick receives the tapped record and true for a double tap or false for a single one;
 * onEditClick receives the record whose edit button was pressed.
 */
class TodoAdapter(
    var records: MutableList<Record>,
    private val onItemClick: (Record, Boolean) -> Unit,
    private var onEditClick: (Record) -> Unit) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Holds the first tap while a double tap is still possible; null means no tap is pending.
     */
    private var pclick: DoubleClick? = null

    class DateViewHolder(var view: View) : ViewHolder(view)
    class NDateViewHolder(var view: View) : ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType==0){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.todo_item, parent, false)
            (view as SwipeRelativeLayout).direction = SwipeRelativeLayout.Direction.RightLeft
            DateViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.no_date_item, parent, false)
            (view as SwipeRelativeLayout).direction = SwipeRelativeLayout.Direction.RightLeft
            NDateViewHolder(view)
        }
    }

    override fun getItemCount()= records.size
    override fun getItemViewType(position: Int): Int {
        val record = records[position]
        // Type 0 uses the layout with a date row. Type 1 uses no_date_item, whose date label may
        // be absent, which is why dateLab is used null-safely.
        return if (Remind.parse(record.x_remind).none==null)
            0
        else
            1
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]

        val textLab = holder.itemView.findViewById<TextView>(R.id.text_lab) //输入的内容
        val dateLab = holder.itemView.findViewById<TextView>(R.id.date_lab) //时间
        val star = holder.itemView.findViewById<ImageView>(R.id.the_star)

        // A finished record always hides its star, whatever its priority.
        showPriority(record.priority, star, record.finshed!=0)

        val remind = Remind.parse(record.x_remind)

        //背景颜色
        holder.itemView.findViewById<RelativeLayout>(R.id.td_bottom).setBackgroundColor(MTheme.bgColor)
        holder.itemView.findViewById<RelativeLayout>(R.id.td_top).setBackgroundColor(MTheme.bgColor)

        //文字颜色
        textLab.setTextColor(MTheme.textColor)
        dateLab?.setTextColor(MTheme.lineColor2)

        //字体大小
        textLab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Prefs.getInstance().fontSize.toFloat()) //正文大小
        // Integer division sets the date size; for example, 18 gives 12 and 16 gives 10.
        dateLab?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (Prefs.getInstance().fontSize*2/3).toFloat()) //时间字体大小
        if (record.finshed==0) {
            textLab.text = record.content
            dateLab?.text = remind.display()
            // Only unfinished records can show red for an overdue reminder.
            dateLab?.setTextColor(if (remind.overdue()) Color.RED else MTheme.lineColor2)
        }else{
            // Finished rows show both the text and the date struck through in the secondary
            // colour.
            textLab.text = spannable(record.content)
            dateLab?.text = spannable(remind.display())
        }

        val trash = holder.itemView.findViewById<ImageButton>(R.id.trash_button)
        val edit = holder.itemView.findViewById<ImageButton>(R.id.edit_button)
        trash.setColorFilter(MTheme.textColor)
        edit.setColorFilter(MTheme.textColor)
        // The row is removed at its bound position, then all rows are rebound, because the other
        // rows' handlers still hold their old positions.
        trash.setOnClickListener{
            records.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(0, records.size)
            MyAlarm.instance.cancelAlarm(record.id)
            Cloud.delete(record)
        }

        edit.setOnClickListener { (holder.itemView as SwipeRelativeLayout).reset(true); onEditClick(record) }
        // The row's tap goes through doubleAction, which decides between a single and a double
        // tap.
        holder.itemView.setOnClickListener { doubleAction(position, it) }

        (holder.itemView as SwipeRelativeLayout).swipeListener =
            object : SwipeRelativeLayout.SwipeListener {
                // Tells the row whether the record is finished, which picks the part of the text
                // struck through while swiping; finished rows swipe back to unfinished.
                override fun begin(): Boolean = record.finshed == 0

                override fun end(complete: Boolean) {
                    //完成情况
                    if (!complete) { //不完成
                        // Rebinding the row restores its look after an abandoned swipe, with no
                        // change to the record.
                        notifyItemChanged(position)
                        return
                    }
                    // A completed swipe flips the finished state in both directions.
                    record.finshed = if (record.finshed == 0) 1 else 0
                    record.modify = System.currentTimeMillis()
                    // Seconds since the epoch, as a double, give the toggled record a fresh order
                    // value for the sort below.
                    record.true_order = System.currentTimeMillis().toDouble() / 1000

                    record.save()
                    // An unfinished todo's reminder is armed again.
                    if (record.finshed == 0) MyAlarm.instance.recreate()
                    Cloud.update(record)
                    // After re-sorting, the row is moved from its old index to wherever the record
                    // now falls.
                    records = records.sortedWith(Zone.RecordSort()).toMutableList()
                    val dest = records.indexOf(record)
                    notifyItemMoved(position, dest)
                    notifyItemRangeChanged(0, records.size)

                    // history returns at once when the toggle made the record unfinished.
                    history(record)

                }
            }
    }

    /**
     * 完成事项,添加历史记录
     */
    private fun history(record: Record){
        if (record.finshed==0) //已经完成的才会添加到历史
            return
        MyAlarm.instance.cancelAlarm(record.id)
        // The History root fetched for the current date counts one more finished entry and is
        // synced before the entry is written.
        val root = History_Root.target(Date())
        root.nums = root.nums + 1
        root.modify = System.currentTimeMillis()
        root.save()
        Cloud.historyRoot(root)

        val entry = History()
        entry.content = record.content
        // The entry copies the root's modify time and key, which ties it to that root.
        entry.modify = root.modify
        entry.true_order = record.true_order
        entry.key = root.key
        entry.groupID = record.pid
        entry.save()
        Cloud.history(entry)
    }
    /**
     * 显示优先级
     */
    private fun showPriority(priority: Int, star: ImageView, finished: Boolean) {
        // Priority values outside 0 to 3 leave the star's previous visibility and colour on a
        // recycled row.
        if (finished){
            star.visibility = View.INVISIBLE
            return
        }
        when (priority) {
            0 //无优先级
            -> {
                star.visibility = View.INVISIBLE
            }
            1 //普通优先级
            -> {
                star.visibility = View.VISIBLE
                star.setColorFilter(Color.parseColor("#EEDF30"))
            }
            2 //高优先级
            -> {
                star.visibility = View.VISIBLE
                star.setColorFilter(Color.parseColor("#F48D10"))
            }
            3 //紧急先级
            -> {
                star.visibility = View.VISIBLE
                star.setColorFilter(Color.RED)
            }
        }
    }
    /**
     * The first tap stores pclick and starts a 250 ms timer; if pclick is still set when the timer
     * fires, a single tap is reported. A second tap on the same view within 200 ms clears pclick
     * and reports a double tap, for unfinished records only. For example, taps at 0 and 150 ms
     * give one double tap, and taps at 0 and 220 ms give one single tap at about 250 ms. A tap
     * that does not qualify is ignored.
     */
    private fun doubleAction(position: Int, view: View){
        val now = System.currentTimeMillis()
        // The difference is negative, so abs is taken when it is compared below.
        val offectTime = (pclick?.time?:0L) - now
        if (pclick == null){
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    // The click is handled on the UI thread, where pclick is also set and cleared.
                    Handler(Looper.getMainLooper()).post {
                        if (pclick != null) {
                            pclick = null
                            // The single tap uses the position captured at the first tap.
                            onItemClick(records[position], false)
                        }
                    }
                }
            },250)
            pclick = DoubleClick(view, now)
            return
        }
        if (pclick?.view == view && abs(offectTime)<200){
            pclick = null
            if (records[position].finshed == 0){
                onItemClick(records[position], true)
            }
        }

    }
    private fun spannable(str: String): SpannableString {
        val spannableString = SpannableString(str)
        val strikeThroughSpan = StrikethroughSpan()
        // Both spans cover the full length of the string.
        spannableString.setSpan(strikeThroughSpan, 0, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        val foreColor = ForegroundColorSpan(MTheme.lineColor2)
        spannableString.setSpan(foreColor, 0, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    fun swip(from: Int, to: Int) {
        // The list is moved as the row was, so the neighbours below are read at their new places;
        // the rows are rebound, since their handlers hold positions.
        records.add(to, records.removeAt(from))
        notifyItemRangeChanged(0, records.size)
        val record = records[to]
        record.modify = System.currentTimeMillis()
        // Gives the moved record an order just beside its new neighbours in its own block of the
        // sort (same finished state and priority), in the direction that Prefs.order sorts
        // true_order. For example, neighbours at 10 and 12 give 11, and the first slot gets one
        // more than the record now after it (one less when the oldest come first).
        val block = records.filter { it.finshed == record.finshed && it.priority == record.priority }
        val i = block.indexOf(record)
        // The sign follows the direction in which Prefs.order sorts true_order.
        val d = if (Prefs.getInstance().order == 1) -1 else 1
        when (i){
            0 -> { //第一
                // When the record is alone in its block, no other record exists to compare with,
                // so true_order is kept as it is.
                block.getOrNull(1)?.let { record.true_order = it.true_order+d }
            }
            block.size-1 ->{ //最后一个
                record.true_order = block[i-1].true_order-d
            }
            else -> { //中间项目
                val before = block[i-1]
                val after = block[i+1]
                // A record dropped between neighbours at 10 and 12 gets 11.
                record.true_order = (before.true_order+after.true_order)/2
            }
        }
        record.save()
        Cloud.update(record)
    }

    private class DoubleClick(val view: View, val time: Long)

}
