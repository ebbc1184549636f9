/*
 * Checks the widget provider in three ways. It shows as many doors as the width and the stored
 * list allow. While APP_STATE is active, it reads the JavaScript's encrypted storage instead of
 * the preferences. A press shows that door's spinner and starts BiometricAuthActivity with the
 * door's number. Widths arrive as a launcher sends them, as an options-changed broadcast.
 */
package live.smart_one.resident.access_control

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.SizeF
import com.emeraldsanto.encryptedstorage.RNEncryptedStorageModule
import com.facebook.react.bridge.PromiseImpl
import live.smart_one.resident.AccessControlWidgetModule
import live.smart_one.resident.BiometricAuthActivity
import live.smart_one.resident.TestHost.app
import live.smart_one.resident.TestHost.doors
import live.smart_one.resident.TestHost.idle
import live.smart_one.resident.TestHost.lockState
import live.smart_one.resident.TestHost.placeWidget
import live.smart_one.resident.TestHost.press
import live.smart_one.resident.TestHost.shownDoors
import live.smart_one.resident.TestHost.widgetModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessControlWidgetTest {
    private val module = widgetModule()
    private val widgetId = placeWidget()

    /** What the launcher sends when the user resizes the widget. */
    private fun resize(width: Float) {
        // appWidgetSizes is the options key for the widget's list of sizes. The cases vary only
        // the width; the height stays at 100.
        val options = Bundle().apply { putParcelableArrayList("appWidgetSizes", arrayListOf(SizeF(width, 100f))) }
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, AccessControlWidget::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
        )
        idle()
    }

    @Test
    fun showsAsManyDoorsAsTheWidthAndTheListAllow() {
        val all = arrayOf("Gate", "Lobby", "Garage")
        // width, doors in the list, doors shown
        val cases = listOf(
            Triple(80f, 3, 1), Triple(150f, 3, 2), Triple(150f, 1, 1), Triple(185f, 3, 3),
            Triple(250f, 3, 3), Triple(250f, 2, 2), Triple(250f, 1, 1), Triple(250f, 0, 0)
        )
        // Read the rows as limits: 80 shows one door, 150 two, and 185 or more three, but never
        // more than are listed. For example, 150 with one door listed shows just Gate.
        for ((width, listed, shown) in cases) {
            // copyOf(listed) takes the first aliases, for example 2 gives Gate and Lobby. Since
            // listed is at most 3, no null padding reaches requireNoNulls. The list is written
            // first and the resize then redraws.
            module.setEncryptedData("DOORS_LIST", doors(*all.copyOf(listed).requireNoNulls()))
            resize(width)
            assertEquals("$listed doors at width $width", all.take(shown), shownDoors(widgetId))
        }
    }

    @Test
    fun readsTheEncryptedStorageWhileTheAppIsActive() {
        // Vault goes only into the encrypted store, while the writes below put Gate and Lobby into
        // the preferences, so the shown list reveals which source was read.
        RNEncryptedStorageModule(AccessControlWidgetModule.reactContextInstance)
            .setItem("DOORS_LIST", doors("Vault"), PromiseImpl(null, null))
        module.setEncryptedData("APP_STATE", "active")
        module.setEncryptedData("DOORS_LIST", doors("Gate", "Lobby"))
        assertEquals(listOf("Vault"), shownDoors(widgetId))

        module.setEncryptedData("APP_STATE", "background")
        // Writing APP_STATE does not redraw, so a resize forces a redraw, which now reads the
        // preferences.
        resize(250f)
        assertEquals(listOf("Gate", "Lobby"), shownDoors(widgetId))
    }

    @Test
    fun pressingADoorShowsItsSpinnerAndOpensTheAuthentication() {
        module.setEncryptedData("DOORS_LIST", doors("Gate", "Lobby"))
        press(widgetId, 2)

        assertEquals("spinner", lockState(widgetId, 2))
        assertEquals(listOf("Gate", "Lobby"), shownDoors(widgetId))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(BiometricAuthActivity::class.java.name, started.component?.className)
        // Button_ID carries the 1-based number of the pressed door.
        assertEquals(2, started.getIntExtra("Button_ID", 0))
    }
}
