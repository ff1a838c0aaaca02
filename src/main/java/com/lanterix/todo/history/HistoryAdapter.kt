/*
 * Displays the flattened history list from HistoryActivity as two kinds of rows: headers for
 * History_Root and swipeable entries for History. It also handles each row's delete and reuse
 * buttons. getItemViewType maps Left to 0 and Right to 1, and onCreateViewHolder picks the layout
 * and swipe direction from that number. onBindViewHolder fills the row and attaches click
 * listeners that capture the bound item and its position. Deleting removes the entry from both
 * datas and all, while reusing copies its content into a new Record.
 */
package com.lanterix.todo.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanterix.todo.R
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.database.Zone_Table
import com.lanterix.todo.main.SwipeRelativeLayout
import com.lanterix.todo.request.Cloud
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util
import com.lanterix.todo.util.locale
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite

import java.text.SimpleDateFormat
import java.util.Locale

// all is the full list that a search filters into datas; a deleted entry leaves both.
class HistoryAdapter(var datas: MutableList<Either<History, History_Root>>,
                     private val all: MutableList<Either<History, History_Root>> = datas) : RecyclerView.Adapter<HistoryAdapter.HistoryHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
        // Only entry rows (type 0) can be swiped right to reveal their buttons; header rows use
        // no_date_item with swiping turned off.
        return if(viewType == 0) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.todo_item, parent, false)
            (v as SwipeRelativeLayout).direction = SwipeRelativeLayout.Direction.Right
            HistoryHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.no_date_item, parent, false)
            (v as SwipeRelativeLayout).direction = SwipeRelativeLayout.Direction.None
            HistoryHolder(v)
        }
    }

    override fun getItemCount(): Int = datas.size

    override fun getItemViewType(position: Int): Int = if(datas[position] is Either.Left) 0 else 1

    override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
        // Both layouts are searched for the same ids below, so no_date_item must also contain
        // text_lab, the_star, td_top, td_bottom and both buttons.
        val data = this@HistoryAdapter.datas[position]
        val text = holder.view.findViewById<TextView>(R.id.text_lab)
        val star = holder.view.findViewById<ImageView>(R.id.the_star)
        star.visibility = View.GONE

        holder.view.findViewById<RelativeLayout>(R.id.td_top).setBackgroundColor(MTheme.bgColor)
        holder.view.findViewById<RelativeLayout>(R.id.td_bottom).setBackgroundColor(MTheme.bgColor)

        val param = text.layoutParams as RelativeLayout.LayoutParams
        param.leftMargin = Util.dpTopx(20F, holder.view.context).toInt()
        if(data is Either.Left) {
            text.text = data.left.content
            val lab = holder.view.findViewById<TextView>(R.id.date_lab)
            // In the default locale the pattern gives the AM/PM marker followed by 12-hour time,
            // such as "PM 03:07"; a nonzero duration appends the focused time after a comma.
            val format = SimpleDateFormat("a hh:mm", Locale.getDefault())
            if(data.left.duration != 0.0) {
                lab.text = (format.format(data.left.modify) + "," + locale(R.string.Focused) + ": " + Util.dtext(data.left.duration))
            } else {
                lab.text = (format.format(data.left.modify))
            }

            text.setTextColor(MTheme.textColor)
            lab.setTextColor(MTheme.lineColor2)

        }
        else if(data is Either.Right) {
            text.text = (data.right.key)
            text.setTextColor(MTheme.lineColor2)
        }

        val del = holder.view.findViewById<ImageButton>(R.id.trash_button)
        del.setColorFilter(MTheme.textColor)
        del.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Header rows ignore the delete tap. The listener uses the position captured at
                // bind time, and notifyItemRangeChanged rebinds the rows after it so their
                // listeners get their new positions. The entry is then passed to Cloud.remove.
                if(data is Either.Left) {
                    datas.removeAt(position)
                    all.remove(data)
                    this@HistoryAdapter.notifyItemRemoved(position)
                    this@HistoryAdapter.notifyItemRangeChanged(position, datas.size)
                    Cloud.remove(data.left)
                }
            }

        })

        val edit = holder.view.findViewById<ImageButton>(R.id.edit_button)
        edit.setImageResource(R.mipmap.reuse)
        edit.setColorFilter(MTheme.textColor)
        edit.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                (holder.view as SwipeRelativeLayout).reset(true)
                if(data is Either.Left) {
                    // reuse the entry as a new record in its zone, or in the first zone if it has none
                    val gID = data.left.groupID
                    // The entry's groupID is matched against zone names. When it is null, empty or
                    // names no zone, the record goes to the first zone the query returns, and
                    // first() throws if there are no zones at all.
                    val zone = SQLite.select().from(Zone::class).where(Zone_Table.zoneName.eq(gID)).queryList(FlowManager.getDatabaseForTable(Zone::class.java)).firstOrNull()
                    val pid = if(gID != null && gID.isNotEmpty() && zone != null)
                        zone.zoneName else SQLite.select().from(Zone::class).queryList(FlowManager.getDatabaseForTable(Zone::class.java)).first().zoneName
                    println("pid: $pid")

                    // Only content and pid are set on the new Record before it is saved; the
                    // history entry itself stays as it was.
                    val origin = Record()
                    origin.content = data.left.content
                    origin.pid = pid
                    origin.save()


                }

            }

        })
    }

    class HistoryHolder(v: View): RecyclerView.ViewHolder(v){
        val view: View = v
    }

}
