/*
 * Builds a horizontal row of five repeat-mode labels and two on/off buttons, one for alert and one
 * for auto-snooze, all tinted from MTheme. A tap on a label goes through the adapter's callback,
 * which updates selectedIndex and customMode and then rebinds every row, so only the chosen label
 * gets the text color. The last label works differently: it opens a full-window custom-mode view,
 * but only after a payment check passes, and that view's result feeds the same callback. The two
 * buttons flip hasReminder and mutReminder directly and redraw their own text and color.
 */
package com.lanterix.todo.create

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.R
import com.lanterix.todo.notification.CustomMode
import com.lanterix.todo.payment.PaymentActivity
import com.lanterix.todo.util.MTheme

/**
 * Holds a repeat mode and two toggles. selectedIndex indexes psArrays, with -1 meaning none;
 * selectedIndex and customMode change only through the adapter callback.
 */
class ReminderCenter:RelativeLayout {
    private lateinit var recyclerView: RecyclerView
    var customMode:CustomMode? = null

    /**
     * Flipped by rc_r_2, the auto-snooze button; when true, that button reads On in the text
     * color.
     */
    var mutReminder = false
    /**
     * Starts true, so the alert button first reads On; it is flipped by rc_r_1.
     */
    var hasReminder = true

    var selectedIndex = -1

    constructor(context: Context):this(context, null)
    constructor(context: Context, attrs:AttributeSet?):this(context, attrs,0)
    constructor(context: Context, attrs:AttributeSet?, defStyle:Int):super(context, attrs, defStyle){
        LayoutInflater.from(context).inflate(R.layout.reminder_center, this)
        setBackgroundColor(MTheme.bgColor)
        findViewById<View>(R.id.re_topLine).setBackgroundColor(MTheme.lineColor)
        findViewById<View>(R.id.re_bottomLine).setBackgroundColor(MTheme.lineColor)

        recyclerView = findViewById(R.id.reminder_center_recycler)
        val linearLayoutManager = LinearLayoutManager(context)
        // Order matters: position 4 must stay the Custom entry, because the click handler and the
        // selection callback both treat index 4 as custom.
        val psArrays = arrayOf(R.string.Workday, R.string.Daily, R.string.Weekly, R.string.Monthly, R.string.Custom)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = RCenterAdapter(psArrays){position, mode ->
            this.selectedIndex = when{
                position==4&&mode!=null -> 4
                this.selectedIndex == position || position == -1 -> -1
                else -> position
            }
            // Preset taps pass null, so customMode is dropped whenever a preset is chosen or the
            // selection is cleared.
            this.customMode = mode
            // Rebinds every row so that both the old and the new selection repaint their colors.
            recyclerView.adapter?.notifyDataSetChanged()
        }
        recyclerView.setHasFixedSize(true)

        findViewById<Button>(R.id.rc_r_1).text = String.format("%s:%s",resources.getString(R.string.Alert), resources.getString(if(hasReminder){R.string.On}else{R.string.Off}))
        findViewById<Button>(R.id.rc_r_2).text = String.format("%s:%s",resources.getString(R.string.Auto_snooze), resources.getString(R.string.Off))

        findViewById<Button>(R.id.rc_r_1).setTextColor(if(hasReminder){MTheme.textColor}else{MTheme.lineColor})
        findViewById<Button>(R.id.rc_r_2).setTextColor(if(mutReminder){MTheme.textColor}else{MTheme.lineColor})

        findViewById<Button>(R.id.rc_r_1).setOnClickListener {
            hasReminder = !hasReminder
            findViewById<Button>(R.id.rc_r_1).setTextColor(if(hasReminder){MTheme.textColor}else{MTheme.lineColor})
            findViewById<Button>(R.id.rc_r_1).text = String.format("%s:%s",resources.getString(R.string.Alert), resources.getString(if(hasReminder){R.string.On}else{R.string.Off}))
        }
        findViewById<Button>(R.id.rc_r_2).setOnClickListener {
            this.mutReminder = !this.mutReminder
            findViewById<Button>(R.id.rc_r_2).setTextColor(if(mutReminder){MTheme.textColor}else{MTheme.lineColor})
            findViewById<Button>(R.id.rc_r_2).text = String.format("%s:%s",resources.getString(R.string.Auto_snooze), resources.getString(if(mutReminder){R.string.On}else{R.string.Off}))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Rebinds after each measure so onBindViewHolder can read a nonzero measuredWidth; rows
        // bound before the first measure see 0 and keep the item layout's own width.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    inner class RCenterAdapter(private val titles: Array<Int>, val onItemClick:(Int, CustomMode?)->Unit): RecyclerView.Adapter<RCenterAdapter.TodoViewHolder>() {
        inner class TodoViewHolder(val view: View): RecyclerView.ViewHolder(view) {}
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TodoViewHolder = TodoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rcenter_item, parent, false))
        override fun getItemCount() = titles.size
        override fun onBindViewHolder(holder: TodoViewHolder, position: Int) {
            val tv = holder.view as TextView
            val rcWidth = recyclerView.measuredWidth
            if(rcWidth!=0){
                // Splits the width evenly: 1000 px over five titles gives 200 px per label, and
                // integer division drops any remainder.
                tv.layoutParams.width = rcWidth/titles.size
            }
            // The outer labels hug the edges, the first aligned to start and the last to end; the
            // middle ones keep the item layout's alignment.
            if(position==0){
                tv.textAlignment = TEXT_ALIGNMENT_TEXT_START
            }else if(position == titles.size-1){
                tv.textAlignment = TEXT_ALIGNMENT_TEXT_END
            }
            // With selectedIndex at -1, every item gets the dimmed line color.
            tv.setTextColor(if(position==selectedIndex){MTheme.textColor}else{MTheme.lineColor})
            tv.text = context.resources.getString(titles[position])
            holder.view.setOnClickListener {
                when {
                    position==4->{
                        // Requires the view's context to be an AppCompatActivity; if the check
                        // returns false, the tap does nothing.
                        if(PaymentActivity.checkHasPay(context as AppCompatActivity, 51)){
                            val window = (context as AppCompatActivity).window
                            // The overlay is attached to the new_view container, which must exist
                            // in the activity's decor view.
                            val nview = window.decorView.findViewById<RelativeLayout>(R.id.new_view)
                            // A null result is sent as -1 so the selection clears; a non-null
                            // result selects index 4 and carries that mode into customMode.
                            val cview = CustomeNView(context) { ncm ->
                                if (ncm == null) {
                                    onItemClick(-1, ncm)
                                } else {
                                    onItemClick(4, ncm)
                                }
                            }
                            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                            nview.addView(cview, lp)
                            val anim = AnimationUtils.loadAnimation(context, R.anim.cview_anim)
                            cview.startAnimation(anim)
                        }
                    }
                    else->{
                        onItemClick(position, null)
                    }
                }
            }
        }
    }
}
