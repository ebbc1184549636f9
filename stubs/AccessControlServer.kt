/*
 * Stand-in for the access-control server, which commands real doors and is not rebuilt here.
 * Built on okhttp's MockWebServer; compiled for the tests and the start example only. It answers
 * the two calls of ApiService from its own small data: ActivateAccessPoint opens one of its
 * access points for a bearer token it accepts (401 for any other token, 404 for an unknown door)
 * and records the doors it opened; GetAccessPoints lists the access points of a property.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** [accessPoints]: property guid to its access points, each door guid to its alias. */
class AccessControlServer(private val accessPoints: Map<String, Map<String, String>>) {
    val server = MockWebServer()
    val acceptedTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val openedDoors: MutableList<String> = CopyOnWriteArrayList()

    /** Starts serving on this machine and gives the address to point SmartOneRetrofit at. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
        return server.url("/").toString()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val body = Gson().fromJson(request.body.readUtf8(), JsonObject::class.java)
        return when (request.path) {
            "/AccessControl/api/v2/AccessPoint/User/ActivateAccessPoint" -> {
                val guid = body["guid"].asString
                when {
                    request.getHeader("Authorization")?.removePrefix("Bearer ") !in acceptedTokens -> MockResponse().setResponseCode(401)
                    accessPoints.values.none { guid in it } -> MockResponse().setResponseCode(404)
                    else -> MockResponse().setBody("{}").also { openedDoors += guid }
                }
            }
            "/AccessControl/api/v2/AccessPoint/User/GetAccessPoints" -> {
                val doors = accessPoints[body["propertyGuid"].asString].orEmpty()
                MockResponse().setBody(Gson().toJson(doors.map { (guid, alias) -> mapOf("guid" to guid, "alias" to alias) }))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }
}
