package live.smart_one.resident

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import live.smart_one.resident.access_control.AccessControlWidget
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: the bridge module as React Native creates it, and a placed widget's views.
 */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    private val doorViews = listOf(
        listOf(R.id.layout_door1, R.id.txtDoorName, R.id.btnAccessPoint, R.id.spinner),
        listOf(R.id.layout_door2, R.id.txtDoorName2, R.id.btnAccessPoint2, R.id.spinner2),
        listOf(R.id.layout_door3, R.id.txtDoorName3, R.id.btnAccessPoint3, R.id.spinner3)
    )

    fun widgetModule(): AccessControlWidgetModule =
        AccessControlWidgetPackage().createNativeModules(ReactApplicationContext(app)).single() as AccessControlWidgetModule

    /** The DOORS_LIST JSON that the app's JavaScript writes; door n has the guid "door-n". */
    fun doors(vararg aliases: String): String =
        aliases.withIndex().joinToString(",", "[", "]") { (i, alias) -> """{"guid":"door-${i + 1}","alias":"$alias"}""" }

    fun placeWidget(): Int =
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(AccessControlWidget::class.java, R.layout.widget_layout)

    fun widgetView(widgetId: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)

    /** The aliases of the doors that the widget shows. */
    fun shownDoors(widgetId: Int): List<String> = doorViews
        .filter { widgetView(widgetId).requireViewById<View>(it[0]).visibility == View.VISIBLE }
        .map { widgetView(widgetId).requireViewById<TextView>(it[1]).text.toString() }

    /** "spinner" while door n (1-based) waits, else the name of its lock image. */
    fun lockState(widgetId: Int, door: Int): String {
        val (_, _, button, spinner) = doorViews[door - 1]
        if (widgetView(widgetId).requireViewById<View>(spinner).visibility == View.VISIBLE) return "spinner"
        val drawable = widgetView(widgetId).requireViewById<ImageView>(button).drawable
        return app.resources.getResourceEntryName(shadowOf(drawable).createdFromResId)
    }
}
