/*
 * Builds the Retrofit client for the access-control server with Gson conversion. Every request
 * passes through ApiKeyInterceptor, which sets fixed format headers, turns the isAuthorizable
 * marker into a bearer token and rewraps errors as IOException. Each instance builds its own
 * OkHttpClient around the token read when the instance is created.
 */
package live.smart_one.resident.access_control.service

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import live.smart_one.resident.access_control.SharedPreferencesHelper
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SmartOneRetrofit {
    companion object {
        /**
         * The access-control server's address; a run or a test points it at another server.
         */
        var baseUrl = "https://api.accesshub.example"
    }

    /**
     * Read once per instance, so a token changed later reaches only SmartOneRetrofit objects built
     * afterwards.
     */
    private val token = SharedPreferencesHelper.ACCESS_TOKEN

    /**
     * No idle connections are kept, so each call opens a fresh connection; the connect, read and
     * write timeouts are all 30 seconds.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(0, 1, TimeUnit.MINUTES))
        .addInterceptor(ApiKeyInterceptor(token))
        .build()

    fun getRetrofitInstance(): Retrofit {

        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .client(client)
            .build()
    }
    private class ApiKeyInterceptor(private val token: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            // Read before the marker is removed below, so only the Authorization header, not the
            // marker, reaches the server.
            val isAuthorizable = request.headers["isAuthorizable"] == "true"
            val builder: Request.Builder = request.newBuilder()
                .header("Accept", "application/json")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept-Encoding", "identity")
                .removeHeader("isAuthorizable")

            if (isAuthorizable) {
                builder.header("Authorization", "Bearer $token")
            }

            // Rethrowing as IOException lets OkHttp report the error to the call's onFailure;
            // timeouts and other errors get different messages, and the cause is kept.
            return try {
                chain.proceed(builder.build())
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
                throw IOException("Socket Timeout. Please try again.", e)
            } catch (e: Exception) {
                throw IOException("Network Error. Please try again.", e)
            }
        }
    }

}
