/*
 * Lets the user pick which zone the widget shows, using a single-choice dialog over a transparent
 * window that lists every zone and preselects the stored one. A choice is saved in Prefs and
 * triggers a widget update broadcast, and dismissing the dialog finishes the activity.
 */
package com.lanterix.todo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import com.lanterix.todo.R
import com.lanterix.todo.database.Zone
import com.lanterix.todo.preference.Prefs
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite

class WidgetActivity:Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val builder = AlertDialog.Builder(ContextThemeWrapper(this,R.style.AppTheme))
        val list = SQLite.select().from(Zone::class).queryList(FlowManager.getDatabaseForTable(Zone::class.java))
        val names = list.map { it.displayName()}.toTypedArray()
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        // If no zone name matches the stored displayZone, indexOfFirst gives -1 and nothing is
        // preselected.
        builder.setSingleChoiceItems(names,list.indexOfFirst { it.zoneName == Prefs.instance.displayZone })
        { dialog, which ->
            Prefs.instance.displayZone = list[which].zoneName
            // NewAppWidget.onReceive handles this action and rebuilds every widget instance,
            // including its list.
            sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null).setPackage(packageName))

        }
              .setOnDismissListener({finish()})
        builder.show()
    }

}
