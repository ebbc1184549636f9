/*
 * Stand-in for the launcher's widget host, which Robolectric leaves out in part: a partial update
 * applies its views to the widget that is shown, as a launcher merges it into the widget's views.
 * Compiled for the tests and the start example only; robolectric.properties registers it.
 */
package stubs

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

@Implements(AppWidgetManager::class)
class Launcher : ShadowAppWidgetManager() {
    /**
     * Applies the views at once on the calling thread; on Android the launcher's host applies them
     * on its own thread.
     */
    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) =
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId))
}
