/*
 * Receives a broadcast carrying a 1-based Button_ID, passes it to AccessControlWidget.openDoor,
 * then redraws every placed instance of that widget.
 */
package live.smart_one.resident

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import live.smart_one.resident.access_control.AccessControlWidget

class BiometricResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds: IntArray = appWidgetManager.getAppWidgetIds(
            ComponentName(context, AccessControlWidget::class.java)
        )
        // A null intent or a missing extra gives 0, which openDoor ignores because it acts only on
        // ids above zero.
        val id = intent?.getIntExtra("Button_ID", 0) ?: 0
        AccessControlWidget().openDoor(context,id )
        for (i in appWidgetIds) {
            AccessControlWidget.updateAppWidget(
                context,
                appWidgetManager,
                i
            )
        }
    }
}
