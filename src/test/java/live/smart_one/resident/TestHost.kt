/*
 * Sets up the hosts' side for the tests and reads the widget back. Widgets are placed and read
 * through Robolectric's AppWidgetManager shadow. Each door is found by its row of view ids. Waits
 * poll with the main looper drained, because redraws come from other threads. startHost sets
 * WorkManager, SmartOneRetrofit's address and the accepted token, so it comes before any press
 * that reaches the network.
 */
package live.smart_one.resident

import android.app.Application
import android.appwidget.AppWidgetManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.ReactApplicationContext
import live.smart_one.resident.access_control.AccessControlWidget
import live.smart_one.resident.access_control.service.SmartOneRetrofit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import stubs.AccessControlServer

/**
 * What the tests share: the bridge module as React Native creates it, and a placed widget's views.
 */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * One row per door, in door order: container, alias text, lock button, spinner. press and
     * lockState pick a row by door - 1.
     */
    private val doorViews = listOf(
        listOf(R.id.layout_door1, R.id.txtDoorName, R.id.btnAccessPoint, R.id.spinner),
        listOf(R.id.layout_door2, R.id.txtDoorName2, R.id.btnAccessPoint2, R.id.spinner2),
        listOf(R.id.layout_door3, R.id.txtDoorName3, R.id.btnAccessPoint3, R.id.spinner3)
    )

    /**
     * The hosts' part: WorkManager running work at once, the access-control stand-in started with
     * SmartOneRetrofit pointed at it, and the token that it accepts stored through WidgetModule.
     */
    fun startHost(module: AccessControlWidgetModule): AccessControlServer {
        // SynchronousExecutor runs enqueued work on the thread that enqueues it, so a worker
        // starts without any scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val server = AccessControlServer(mapOf("property-1" to mapOf("door-1" to "Gate", "door-2" to "Lobby")))
        // The server's port is known only once it starts, so the base URL is taken from start().
        SmartOneRetrofit.baseUrl = server.start()
        // The server and the storage hold the same token, so the worker's bearer header is
        // accepted.
        server.acceptedTokens += "access-1"
        module.setEncryptedData("ACCESS_TOKEN", "access-1")
        return server
    }

    /** The fingerprint sensor's stand-in: whether an authenticator can be used. */
    fun sensor(usable: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(usable)

    /**
     * Robolectric's paused main looper runs posted work only when idled.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits up to 10 s for what another thread does: Retrofit answers on OkHttp's threads. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // It returns quietly on timeout; callers that care assert afterwards, so a timeout shows
        // as a failed assertion.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /**
     * Waits for door n's lock to show [lock]: the worker draws it from OkHttp's thread, and AppAuth
     * answers on the main looper. A read in the middle of a redraw counts as not yet.
     */
    fun waitForLock(widgetId: Int, door: Int, lock: String) =
        waitFor { idle(); runCatching { lockState(widgetId, door) }.getOrNull() == lock }

    fun widgetModule(): AccessControlWidgetModule =
        AccessControlWidgetPackage().createNativeModules(ReactApplicationContext(app)).single() as AccessControlWidgetModule

    /** The DOORS_LIST JSON that the app's JavaScript writes; door n has the guid "door-n". */
    fun doors(vararg aliases: String): String =
        aliases.withIndex().joinToString(",", "[", "]") { (i, alias) -> """{"guid":"door-${i + 1}","alias":"$alias"}""" }

    /**
     * Places a widget at the code's starting width, which all widgets share across the tests. As a
     * launcher does, a full update replaces the widget's views.
     */
    fun placeWidget(): Int {
        AccessControlWidget.widgetSize = 280f
        val host = shadowOf(AppWidgetManager.getInstance(app))
        host.setAlwaysRecreateViewsDuringUpdate(true)
        return host.createWidget(AccessControlWidget::class.java, R.layout.widget_layout)
    }

    /**
     * Looked up anew on each call, because views are recreated on every full update and an earlier
     * View would be stale.
     */
    fun widgetView(widgetId: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)

    /** Presses door n's (1-based) lock button, as the user does. */
    fun press(widgetId: Int, door: Int) {
        // requireViewById throws when the id is missing rather than clicking nothing. idle() then
        // lets the main looper deliver what the click sent.
        widgetView(widgetId).requireViewById<View>(doorViews[door - 1][2]).performClick()
        idle()
    }

    /** The aliases of the doors that the widget shows. */
    fun shownDoors(widgetId: Int): List<String> = doorViews
        .filter { widgetView(widgetId).requireViewById<View>(it[0]).visibility == View.VISIBLE }
        .map { widgetView(widgetId).requireViewById<TextView>(it[1]).text.toString() }

    /** "spinner" while door n (1-based) waits, else the name of its lock image. */
    fun lockState(widgetId: Int, door: Int): String {
        val (_, _, button, spinner) = doorViews[door - 1]
        // A visible spinner takes precedence; the button's image is not read while the door waits.
        if (widgetView(widgetId).requireViewById<View>(spinner).visibility == View.VISIBLE) return "spinner"
        val drawable = widgetView(widgetId).requireViewById<ImageView>(button).drawable
        // createdFromResId is the drawable's source resource, so the result is its entry name,
        // such as lock_success.
        return app.resources.getResourceEntryName(shadowOf(drawable).createdFromResId)
    }
}
