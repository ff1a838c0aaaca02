package com.lanterix.todo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.lanterix.todo.R
import com.lanterix.todo.create.NewActivity
import com.lanterix.todo.database.Zone
import com.lanterix.todo.history.Either
import com.lanterix.todo.preference.Prefs
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite

/**
 * Implementation of App Widget functionality.
 */
class NewAppWidget : AppWidgetProvider() {
    /**
     * Each id is redrawn on its own, which never calls notifyAppWidgetViewDataChanged, so the list
     * keeps its current rows.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager,
                                 appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, Either.Left(appWidgetId))
        }
    }
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        // super.onReceive calls onUpdate only when the broadcast carries widget ids. This branch
        // also handles the id-less broadcast from WidgetActivity by refreshing every instance of
        // this provider.
        if (intent?.getAction() == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            // The framework passes a non-null context to receivers, so the assertion holds here.
            val mgr = AppWidgetManager.getInstance(context!!)
            updateAppWidget(context,mgr,Either.Right(ComponentName(context,NewAppWidget::class.java)))
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }
    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}

/**
 * Left redraws one widget. Right redraws every widget of that provider and reloads their list
 * rows.
 */
fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager,
                             appWidgetId: Either<Int,ComponentName>) {
    // Construct the RemoteViews object
    val views = RemoteViews(context.packageName, R.layout.new_app_widget)
// Set up the intent that starts the WidgetRemoteViewsService, which will
// provide the views for this collection.
    val intent = Intent(context, WidgetRemoteViewsService::class.java)
    views.setRemoteAdapter(R.id.listView, intent)

// Tapping the title opens the zone picker.
val trampolineIntent = Intent(context, WidgetActivity::class.java)
    // NEW_TASK is required because the activity is started from outside any task.
    trampolineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    val trampolinePendingIntent = PendingIntent.getActivity(context, 0, trampolineIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    views.setOnClickPendingIntent(R.id.listBut,trampolinePendingIntent)

    // Title: the displayed zone, else the first zone, else "Todo"
    val list = SQLite.select().from(Zone::class).queryList(FlowManager.getDatabaseForTable(Zone::class.java))
    views.setTextViewText(R.id.listBut, list.firstOrNull { Prefs.instance.displayZone == it.zoneName }?.displayName() ?: list.firstOrNull()?.displayName() ?: "Todo")
        val addIntent = Intent(context, NewActivity::class.java)
        // This is the stored zone, which may be null. The title can still show the first zone when
        // nothing is stored.
        addIntent.putExtra("zoneid", Prefs.instance.displayZone)
        addIntent.putExtra("fromWidget",true)

        addIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Request code 1 keeps this PendingIntent apart from the title's code 0.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the latest
        // zoneid wins.
        val addPendingIntent = PendingIntent.getActivity(context, 1, addIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.addBut, addPendingIntent)

        // Instruct the widget manager to update the widget
        when(appWidgetId){
        is Either.Left ->appWidgetManager.updateAppWidget(appWidgetId.left,views)
            is Either.Right ->{
                // Notify before redrawing so that WidgetRemoteViewsFactory.onDataSetChanged
                // reloads the records of the newly chosen zone.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(appWidgetId.right), R.id.listView)
                appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(appWidgetId.right),views)
            }

    }


}
