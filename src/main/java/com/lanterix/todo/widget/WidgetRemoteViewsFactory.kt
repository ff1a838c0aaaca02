/*
 * Supplies the rows of the widget's list. onDataSetChanged loads the records of the zone named in
 * Prefs into datas, and getCount and getViewAt read from that list. onDataSetChanged must
 * therefore run before either of them. Each row uses one of two layouts, chosen by its parsed
 * reminder.
 */
package com.lanterix.todo.widget

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.lanterix.todo.R
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.database.Zone_Table
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.preference.Prefs
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite

class WidgetRemoteViewsFactory(val context: Context, val intent: Intent?) : RemoteViewsService.RemoteViewsFactory {


    override fun onCreate() {

    }
    override fun hasStableIds(): Boolean = true

    override fun getLoadingView(): RemoteViews =RemoteViews(context.packageName,R.layout.widget_todo)



    /**
     * The id is the row position, so it names a slot in the list, not a particular record.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Loads the records of the stored zone, or of the first zone when none is stored; no
     * rows when no zone matches or the table is empty.
     */
    override fun onDataSetChanged() {
        Log.e("On data set changed","....")
        val id = Prefs.instance.displayZone
        val contents: List<Record> = if (id != null) {
            SQLite.select().from(Zone::class).where(Zone_Table.zoneName.eq(id))
                .queryList(FlowManager.getDatabaseForTable(Zone::class.java)).firstOrNull()?.contents ?: arrayListOf()
        } else {
            SQLite.select().from(Zone::class)
                .queryList(FlowManager.getDatabaseForTable(Zone::class.java)).firstOrNull()?.contents ?: emptyList()
        }
        // This replaces the previous rows as a whole; an empty list gives a count of zero.
        datas = contents.toMutableList()

    }
    /**
     * Reading this before the first onDataSetChanged throws UninitializedPropertyAccessException.
     */
    private lateinit var datas:MutableList<Record>
    override fun onDestroy() {

    }




    override fun getCount() =datas.size

    override fun getViewAt(position: Int): RemoteViews =run{
        val record = datas[position]
        val remind = Remind.parse(record.x_remind)
        // A non-null none gives widget_toto2 with the text only; otherwise widget_todo also shows
        // remind.display() in date_lab.
        if(remind.none != null){
            val view = RemoteViews(context.packageName, R.layout.widget_toto2)
            view.setTextViewText(R.id.text_lab, record.content)

            view
        }else
            run {
                val view = RemoteViews(context.packageName, R.layout.widget_todo)
                view.setTextViewText(R.id.text_lab, record.content)

                view.setTextViewText(R.id.date_lab, remind.display())

                view
            }
    }

    /**
     * These are widget_todo and widget_toto2, the two layouts getViewAt can return.
     */
    override fun getViewTypeCount(): Int =2

}
