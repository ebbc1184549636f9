/*
 * Stand-in for the sign-in server's token endpoint; sign-in services are not rebuilt here. Built on
 * okhttp's MockWebServer, serving TLS because AppAuth accepts https only; compiled for the tests and
 * the start example only. For the refresh_token grant with a refresh token that it knows, it issues
 * a new access token and refresh token (the old refresh token is used up) and has the
 * access-control stand-in accept that access token; any other request gets an OAuth error.
 */
package stubs

import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class TokenServer(private val accessControl: AccessControlServer) {
    val server = MockWebServer()
    val refreshTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val issued = AtomicInteger()

    /**
     * Starts serving on this machine with a certificate of its own, which this JVM's https
     * connections then trust, and gives the address to point NetworkWorker at.
     */
    fun start(): String {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
        return server.url("/").toString().removeSuffix("/")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val known = form["refresh_token"]?.let(refreshTokens::remove) == true
        if (request.path != "/connect/token" || form["grant_type"] != "refresh_token" || !known) {
            return MockResponse().setResponseCode(400).setBody("""{"error":"invalid_grant"}""")
        }
        val number = issued.incrementAndGet()
        val accessToken = "access-refreshed-$number"
        val refreshToken = "refresh-refreshed-$number"
        refreshTokens += refreshToken
        accessControl.acceptedTokens += accessToken
        return MockResponse().setHeader("Content-Type", "application/json").setBody(
            """{"access_token":"$accessToken","token_type":"Bearer","expires_in":3600,"refresh_token":"$refreshToken"}"""
        )
    }
}
