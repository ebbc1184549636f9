/*
 * Checks that the package registers exactly one native module, an AccessControlWidgetModule that
 * JavaScript reaches under the name WidgetModule, and no view managers.
 */
package live.smart_one.resident

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccessControlWidgetPackageTest {
    @Test
    fun handsReactNativeTheWidgetModuleAndNoViewManagers() {
        // A bare ReactApplicationContext over Robolectric's application is enough here, with no
        // catalyst instance set.
        val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val widgetPackage = AccessControlWidgetPackage()

        val modules = widgetPackage.createNativeModules(reactContext)

        assertEquals(listOf("WidgetModule"), modules.map { it.name })
        assertTrue(modules.single() is AccessControlWidgetModule)
        assertTrue(widgetPackage.createViewManagers(reactContext).isEmpty())
    }
}
