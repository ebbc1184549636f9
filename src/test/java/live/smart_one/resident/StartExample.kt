/*
 * Runs one door opening end to end and prints the widget after each step. Two doors are stored
 * through the module. A press on door 1 starts BiometricAuthActivity, the sensor accepts, and the
 * run waits for lock_success once AccessControlServer has opened door-1. It also points
 * NetworkWorker at TokenServer and stores a refresh token that TokenServer knows, so a refused
 * access token could be refreshed.
 */
package live.smart_one.resident

import live.smart_one.resident.TestHost.app
import live.smart_one.resident.TestHost.doors
import live.smart_one.resident.TestHost.idle
import live.smart_one.resident.TestHost.lockState
import live.smart_one.resident.TestHost.placeWidget
import live.smart_one.resident.TestHost.press
import live.smart_one.resident.TestHost.sensor
import live.smart_one.resident.TestHost.shownDoors
import live.smart_one.resident.TestHost.startHost
import live.smart_one.resident.TestHost.waitForLock
import live.smart_one.resident.TestHost.widgetModule
import live.smart_one.resident.access_control.service.NetworkWorker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import stubs.TokenServer

/**
 * The README's start example (not one of the tests): it plays the hosts' part around the real
 * classes (Android through Robolectric, React Native, the app's JavaScript, the user and the
 * fingerprint sensor) against the stand-ins in stubs/, and prints each step.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * i + 1 turns the 0-based index into lockState's 1-based door number, so Gate, shown first, is
     * door 1 and prints as "Gate [state]".
     */
    private fun show(step: String, widgetId: Int) =
        println("$step: " + shownDoors(widgetId).mapIndexed { i, alias -> "$alias [${lockState(widgetId, i + 1)}]" })

    @Test
    fun run() {
        // React Native creates the module through AccessControlWidgetPackage; the stand-ins start,
        // and the app's JavaScript stores the tokens and two doors through WidgetModule.
        val module = widgetModule()
        val server = startHost(module)
        val tokenServer = TokenServer(server)
        NetworkWorker.authServerUrl = tokenServer.start()
        tokenServer.refreshTokens += "refresh-1"
        module.setEncryptedData("REFRESH_TOKEN", "refresh-1")
        module.setEncryptedData("DOORS_LIST", doors("Gate", "Lobby"))
        println("Access-control stand-in at ${server.server.url("/")}, sign-in stand-in at ${NetworkWorker.authServerUrl}")

        val widgetId = placeWidget()
        show("Widget placed", widgetId)

        press(widgetId, 1)
        show("Door 1 pressed", widgetId)

        // Android starts the activity that the press asked for; the sensor accepts the finger.
        sensor(true)
        // The press only asked Android to start the activity. Taking that intent from the
        // application's shadow and building the activity from it plays Android's part.
        Robolectric.buildActivity(BiometricAuthActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        println("Sensor accepted: ${ShadowToast.getTextOfLatestToast()}")

        // The lock changes only after the worker's call returns, so this wait also drains the main
        // looper on each pass.
        waitForLock(widgetId, 1, "lock_success")
        show("Server answered", widgetId)
        println("Doors the access-control stand-in opened: ${server.openedDoors}")
    }
}
