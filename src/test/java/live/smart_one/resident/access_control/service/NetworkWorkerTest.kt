/*
 * Runs the door activation from press to lock without the activity, then calls GetAccessPoints
 * directly. A success shows lock_success. Another HTTP code shows lock_error, and an unreachable
 * server shows lock_idle. A first 401 refreshes the tokens through TokenServer and retries. A
 * second 401 shows lock_error, and a refused refresh shows lock_idle.
 */
package live.smart_one.resident.access_control.service

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import live.smart_one.resident.BiometricResultReceiver
import live.smart_one.resident.TestHost.app
import live.smart_one.resident.TestHost.doors
import live.smart_one.resident.TestHost.idle
import live.smart_one.resident.TestHost.lockState
import live.smart_one.resident.TestHost.placeWidget
import live.smart_one.resident.TestHost.press
import live.smart_one.resident.TestHost.shownDoors
import live.smart_one.resident.TestHost.startHost
import live.smart_one.resident.TestHost.waitFor
import live.smart_one.resident.TestHost.waitForLock
import live.smart_one.resident.TestHost.widgetModule
import live.smart_one.resident.access_control.model.AccessControlModel
import live.smart_one.resident.access_control.model.GetAccessPointsList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccessControlServer
import stubs.TokenServer

@RunWith(RobolectricTestRunner::class)
class NetworkWorkerTest {
    private val module = widgetModule()
    private val server = startHost(module)
    private val widgetId = placeWidget()

    @Before
    fun threeDoors() {
        module.setEncryptedData("DOORS_LIST", doors("Gate", "Lobby", "Garage"))
    }

    @After
    fun stopServer() = server.server.shutdown()

    /** The states of the activations that the widget has started, as WorkManager records them. */
    private fun work() = WorkManager.getInstance(app).getWorkInfosByTag(NetworkWorker::class.java.name).get().map { it.state }

    /**
     * Presses door n, passes its authentication as BiometricAuthActivity does, and waits for the
     * activation to end and for the lock it expects (the receiver's redraw alone shows the idle lock).
     */
    private fun open(door: Int, expectedLock: String) {
        // Earlier opens in the same test stay in WorkManager's list, so the count taken before the
        // press lets the wait below recognise the new activation.
        val started = work().size
        press(widgetId, door)
        app.sendBroadcast(Intent(app, BiometricResultReceiver::class.java).putExtra("Button_ID", door))
        // Each pass drains the main looper and waits until a new activation exists and every
        // activation has finished, whatever its outcome.
        waitFor { idle(); work().let { states -> states.size > started && states.all { it.isFinished } } }
        waitForLock(widgetId, door, expectedLock)
        assertEquals(expectedLock, lockState(widgetId, door))
    }

    @Test
    fun opensTheDoorWithTheStoredToken() {
        open(2, "lock_success")
        assertEquals(listOf("door-2"), server.openedDoors)
        assertEquals(listOf("Gate", "Lobby", "Garage"), shownDoors(widgetId))
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), work())
    }

    @Test
    fun anotherCodeShowsTheErrorLockAndAnUnreachableServerTheIdleLock() {
        // door-3 is not among the server's doors (door-1, door-2), so it answers 404, shown as
        // lock_error. After shutdown the connection fails and the lock returns to idle.
        open(3, "lock_error")
        server.server.shutdown()
        open(1, "lock_idle")
        assertEquals(emptyList<String>(), server.openedDoors)
    }

    /** Starts the sign-in stand-in, which knows "refresh-1"; the stored access token is refused. */
    private fun expiredTokenWith(tokenServer: TokenServer) {
        NetworkWorker.authServerUrl = tokenServer.start()
        tokenServer.refreshTokens += "refresh-1"
        // The server accepts only access-1, so this token draws a 401.
        module.setEncryptedData("ACCESS_TOKEN", "expired")
        module.setEncryptedData("REFRESH_TOKEN", "refresh-1")
    }

    @Test
    fun aFirstUnauthorizedRefreshesTheTokensAndOpensTheDoor() {
        expiredTokenWith(TokenServer(server))

        open(1, "lock_success")
        assertEquals(listOf("door-1"), server.openedDoors)
        val prefs = app.getSharedPreferences("secret_shared_prefs", 0)
        // TokenServer numbers what it issues from 1, so the first refresh yields these two tokens,
        // and both end up stored in the preferences.
        assertEquals("access-refreshed-1", prefs.getString("ACCESS_TOKEN", null))
        assertEquals("refresh-refreshed-1", prefs.getString("REFRESH_TOKEN", null))
    }

    @Test
    fun aSecondUnauthorizedShowsTheErrorLockAndARefusedRefreshTheIdleLock() {
        // This sign-in server's tokens are for another access-control server.
        expiredTokenWith(TokenServer(AccessControlServer(emptyMap())))
        // The refresh succeeds, but its access token is refused as well, so the second 401 ends in
        // lock_error.
        open(1, "lock_error")

        // TokenServer does not know "unknown", so it answers invalid_grant and the lock returns to
        // idle.
        module.setEncryptedData("REFRESH_TOKEN", "unknown")
        open(1, "lock_idle")
        assertEquals(emptyList<String>(), server.openedDoors)
    }

    @Test
    fun listsAPropertysAccessPointsWithoutAuthorization() {
        // The client is built straight from SmartOneRetrofit, with no token involved, and
        // execute() runs the call on this thread.
        val accessPoints = SmartOneRetrofit().getRetrofitInstance().create(ApiService::class.java)
            .getAccessPoints(GetAccessPointsList("property-1")).execute().body()

        assertEquals(listOf(AccessControlModel("door-1", "Gate"), AccessControlModel("door-2", "Lobby")), accessPoints)
        // This call is the only request this test sent to the server, so takeRequest returns it.
        assertNull(server.server.takeRequest().getHeader("Authorization"))
    }
}
