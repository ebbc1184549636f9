/*
 * Drives BiometricAuthActivity for the second of two stored doors through Robolectric's biometric
 * prompt shadow. A success shows a toast, finishes the activity and leads the result receiver to
 * open door-2 on AccessControlServer. A rejected finger keeps the prompt open. Any other error, or
 * having no usable authenticator, puts the door's lock back to idle and finishes the activity.
 * With no biometrics enrolled, API 30 and up send the user to enrolment first, while lower levels
 * go straight to a screen-lock prompt.
 */
package live.smart_one.resident

import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.provider.Settings
import live.smart_one.resident.TestHost.app
import live.smart_one.resident.TestHost.doors
import live.smart_one.resident.TestHost.idle
import live.smart_one.resident.TestHost.lockState
import live.smart_one.resident.TestHost.placeWidget
import live.smart_one.resident.TestHost.sensor
import live.smart_one.resident.TestHost.startHost
import live.smart_one.resident.TestHost.waitFor
import live.smart_one.resident.TestHost.widgetModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BiometricAuthActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own module, running server
     * and widget. The order matters: startHost stores the accepted token through the module.
     */
    private val module = widgetModule()
    private val server = startHost(module)
    private val widgetId = placeWidget()

    @Before
    fun twoDoors() {
        module.setEncryptedData("DOORS_LIST", doors("Gate", "Lobby"))
    }

    /**
     * Each test starts a server on a local port, so it is shut down after each test.
     */
    @After
    fun stopServer() = server.server.shutdown()

    private fun start(sensorUsable: Boolean = true): BiometricAuthActivity {
        sensor(sensorUsable)
        // Button_ID is the 1-based door number. 2 selects Lobby, whose guid is door-2.
        return Robolectric.buildActivity(BiometricAuthActivity::class.java, Intent().putExtra("Button_ID", 2)).setup().get()
    }

    @Test
    fun successShowsAuthSuccessClosesAndHasTheReceiverOpenThatDoor() {
        val activity = start()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()

        assertEquals(app.getString(R.string.auth_success), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // The receiver's network call answers on OkHttp's threads, so the list is polled instead
        // of read at once.
        waitFor { server.openedDoors.isNotEmpty() }
        assertEquals(listOf("door-2"), server.openedDoors)
    }

    @Test
    fun aRejectedFingerKeepsThePromptAndAnotherErrorPutsTheIdleLockBack() {
        val activity = start()
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        idle()
        // The expected text joins the auth_error string, a colon, two spaces and the prompt's
        // error message.
        assertEquals(app.getString(R.string.auth_error) + ":  Cancelled", ShadowToast.getTextOfLatestToast())
        assertEquals("lock_idle", lockState(widgetId, 2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noEnrolledBiometricsOpensTheEnrolmentThenAsksForTheScreenLock() {
        val activity = start()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "None enrolled")
        idle()

        val enrol = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, enrol.intent.action)
        // Cancelling enrolment still falls back to a prompt that allows only the device
        // credential.
        shadowOf(activity).receiveResult(enrol.intent, android.app.Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(DEVICE_CREDENTIAL, ShadowBiometricPrompt.getCurrentPrompt()!!.allowedAuthenticators)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun belowApi30NoEnrolledBiometricsAsksForTheScreenLockAtOnce() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is set by reflection and restored in finally even
        // when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
            val activity = start()
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "None enrolled")
            idle()
            // The prompt that allows the screen lock has the system's cancel, not ours.
            assertNull(ShadowBiometricPrompt.getCurrentPrompt()!!.negativeButtonText)
            assertFalse(activity.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun noUsableAuthenticatorPutsTheIdleLockBackAndAsksToEnableOne() {
        // No prompt step is driven here: the toast, the idle lock and the finish all follow from
        // start() alone.
        val activity = start(sensorUsable = false)

        assertEquals(app.getString(R.string.enable_auth), ShadowToast.getTextOfLatestToast())
        assertEquals("lock_idle", lockState(widgetId, 2))
        assertTrue(activity.isFinishing)
    }
}
