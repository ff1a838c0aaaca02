/*
 * Gives the widget's list adapter a WidgetRemoteViewsFactory bound to the application context.
 */
package com.lanterix.todo.widget

import android.content.Intent
import android.widget.RemoteViewsService

class WidgetRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory = WidgetRemoteViewsFactory(this.applicationContext,intent = intent)

}
