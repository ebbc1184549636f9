/*
 * Checks WidgetModule's bridge methods as JavaScript calls them. setEncryptedData writes the
 * secret_shared_prefs file and getEncryptedData resolves from it. A DOORS_LIST write redraws every
 * placed widget, while other keys leave the widgets alone. sendEvent emits through the device
 * event emitter. The module comes from TestHost.widgetModule, so it is built through the package
 * as React Native builds it.
 */
package live.smart_one.resident

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import live.smart_one.resident.TestHost.app
import live.smart_one.resident.TestHost.doors
import live.smart_one.resident.TestHost.placeWidget
import live.smart_one.resident.TestHost.shownDoors
import live.smart_one.resident.TestHost.widgetModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessControlWidgetModuleTest {
    private val module = widgetModule()

    private fun read(key: String): Any? {
        // The sentinel tells a promise that never resolved apart from one that resolved with null.
        var resolved: Any? = "unresolved"
        module.getEncryptedData(key, PromiseImpl(Callback { resolved = it.single() }, null))
        return resolved
    }

    @Test
    fun storesAValueAndReadsItBack() {
        module.setEncryptedData("ACCESS_TOKEN", "token-1")

        assertEquals("token-1", read("ACCESS_TOKEN"))
        assertEquals("token-1", app.getSharedPreferences("secret_shared_prefs", 0).getString("ACCESS_TOKEN", null))
        assertNull(read("NEVER_SET"))
    }

    @Test
    fun writingTheDoorListRedrawsEveryPlacedWidgetAndOtherKeysDoNot() {
        val widgets = listOf(placeWidget(), placeWidget())

        module.setEncryptedData("DOORS_LIST", doors("Gate", "Lobby"))
        assertEquals(listOf(listOf("Gate", "Lobby"), listOf("Gate", "Lobby")), widgets.map(::shownDoors))

        // DOORS_LIST is changed in the file directly, without the module. Writing an unrelated key
        // must not pick that change up, so the first widget still shows Gate and Lobby rather than
        // Garage.
        app.getSharedPreferences("secret_shared_prefs", 0).edit().putString("DOORS_LIST", doors("Garage")).commit()
        module.setEncryptedData("APP_STATE", "background")
        assertEquals(listOf("Gate", "Lobby"), shownDoors(widgets[0]))
    }

    @Test
    fun sendEventEmitsTheNameWithPayloadOneToJavaScript() {
        val emitter = mock(RCTDeviceEventEmitter::class.java)
        val catalyst = mock(CatalystInstance::class.java, RETURNS_DEEP_STUBS)
        `when`(catalyst.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(emitter)
        // Gives the bridge context a catalyst instance, so the module's lookup of the JavaScript
        // emitter returns the Mockito emitter that is verified below.
        AccessControlWidgetModule.reactContextInstance.initializeWithInstance(catalyst)

        module.sendEvent("widgetPressed")

        verify(emitter).emit("widgetPressed", 1)
    }
}
