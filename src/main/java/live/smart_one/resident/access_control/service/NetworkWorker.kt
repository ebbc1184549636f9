/*
 * Activates the access point held in AccessControlWidget's shared accessPointData in the
 * background and shows the outcome as the lock drawable on the widget button at lastPosition.
 * doWork sends the request through SmartOneRetrofit and blocks until Retrofit's callback answers.
 * A 401 starts a token refresh through AppAuth, guarded by the shared isRefreshedStarted flag.
 * When the refresh succeeds, the new tokens are saved and a fresh NetworkWorker is enqueued to
 * repeat the activation.
 */
package live.smart_one.resident.access_control.service

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import live.smart_one.resident.R
import live.smart_one.resident.access_control.AccessControlWidget
import live.smart_one.resident.access_control.AccessControlWidget.Companion.accessPointData
import live.smart_one.resident.access_control.AccessControlWidget.Companion.isRefreshedStarted
import live.smart_one.resident.access_control.AccessControlWidget.Companion.lastPosition
import live.smart_one.resident.access_control.SharedPreferencesHelper
import live.smart_one.resident.access_control.model.ApiCallModel
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.CountDownLatch

class NetworkWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        /**
         * The sign-in server's address; a run or a test points it at another server.
         */
        var authServerUrl = "https://auth.accesshub.example"
    }

    /**
     * Created in onResponse just before refreshToken runs, which needs it already set, and
     * disposed once the token reply arrives.
     */
    private lateinit var authService: AuthorizationService

    override fun doWork(): Result {
        // Stays failure when accessPointData is null, so a worker started without a stored request
        // ends at once.
        var resultWorker = Result.failure()

        val requestData = accessPointData
        if (requestData != null) {
            val retrofit = SmartOneRetrofit().getRetrofitInstance()
            val networkCall = retrofit.create(ApiService::class.java)?.activateAccessPoint(requestData)
            // The callbacks set the result, so the worker waits for one of them.
            val answered = CountDownLatch(1)

            networkCall?.enqueue(object : Callback<ApiCallModel> {
                override fun onResponse(call: Call<ApiCallModel>, response: Response<ApiCallModel>) {
                    Log.d("NetworkWorker", "response code = ${response.code()}")
                    // Any HTTP answer ends as Result.success below, and only onFailure yields
                    // failure. For example, 204 shows the success lock, a first 401 starts a
                    // refresh, and a 401 while isRefreshedStarted is true shows the error lock, as
                    // does a 500.
                    if (response.code() == 200 || response.code() == 204) {
                        //response is Successful, update widget success state
                        AccessControlWidget().updateButtonState(
                            applicationContext,
                            lastPosition,
                            R.drawable.lock_success
                        )
                    } else if (response.code() == 401 && !isRefreshedStarted) {
                        // Set before refreshing, so a retry that gets 401 again goes to the error
                        // branch instead of refreshing once more.
                        isRefreshedStarted = true
                        authService = AuthorizationService(applicationContext)
                        refreshToken()
                    } else {
                        //update widget error state response not successful
                        AccessControlWidget().updateButtonState(
                            applicationContext,
                            lastPosition,
                            R.drawable.lock_error
                        )
                    }
                    resultWorker = Result.success()
                    answered.countDown()
                }

                // Reached on transport errors, including the IOExceptions raised by
                // SmartOneRetrofit's interceptor; the lock goes back to idle rather than to error.
                override fun onFailure(call: Call<ApiCallModel>, t: Throwable) {
                    //update widget back to idle state if failure occurs
                    AccessControlWidget().updateButtonDrawable(
                        applicationContext,
                        lastPosition,
                        R.drawable.lock_idle
                    )
                    resultWorker = Result.failure()
                    t.printStackTrace()
                    Log.d("NetworkWorker failure", Unit.toString())
                    answered.countDown()
                }
            })
            // Blocks this worker thread until a callback counts down, so the returned Result is
            // the one that callback set.
            answered.await()
        }

        // Indicate whether the work finished successfully with the Result
        return resultWorker
    }

    /**
     * Exchanges the stored refresh token for new tokens at the token endpoint under authServerUrl.
     */
    private fun refreshToken() {
        val refreshToken = applicationContext.getSharedPreferences("secret_shared_prefs", Context.MODE_PRIVATE)
            .getString("REFRESH_TOKEN", null)

        val scopes = listOf("offline_access", "openid", "profile", "email", "ApiGateway")

        // A refresh request uses only the token endpoint; the authorization and redirect entries
        // just complete the configuration.
        val authServiceConfiguration = AuthorizationServiceConfiguration(
            Uri.parse(authServerUrl), /* auth endpoint */
            Uri.parse("$authServerUrl/connect/token"), /* token endpoint */
            Uri.parse("accesshub://login") /* redirect uri */
        )

        val refreshTokenRequest = TokenRequest.Builder(authServiceConfiguration, "YOUR_CLIENT_ID")
            .setRefreshToken(refreshToken)
            .setGrantType("refresh_token")
            .setScopes(scopes)
            .build()

        // The reply arrives asynchronously, after doWork may already have returned its Result, so
        // its outcome reaches the widget only through drawables and the retry worker.
        authService.performTokenRequest(refreshTokenRequest) { tokenResponse, refreshException ->
            authService.dispose()
            when {
                tokenResponse != null -> {
                    Log.d("refreshAccessToken", "Access token refreshed")
                    // Each token is saved only when the reply contains it, so a token absent from
                    // the reply is not overwritten.
                    tokenResponse.accessToken?.let {
                        SharedPreferencesHelper().saveData(applicationContext, "ACCESS_TOKEN", it)
                    }

                    tokenResponse.refreshToken?.let {
                        SharedPreferencesHelper().saveData(applicationContext, "REFRESH_TOKEN", it)
                    }

                    tokenResponse.idToken?.let {
                        SharedPreferencesHelper().saveData(applicationContext, "ID_TOKEN", it)
                    }

                    // The new worker reads accessPointData and lastPosition again, repeating the
                    // same activation.
                    val workerFinal = OneTimeWorkRequestBuilder<NetworkWorker>()
                        .build()
                    WorkManager.getInstance(applicationContext).enqueue(workerFinal)
                }

                else -> {
                    // A failed refresh returns the lock to idle and leaves isRefreshedStarted set.
                    Log.d("refreshAccessToken", "Token Refresh Error ${refreshException?.message}")
                    //update widget back to idle state after failure
                    AccessControlWidget().updateButtonDrawable(
                        applicationContext,
                        lastPosition,
                        R.drawable.lock_idle
                    )
                }
            }
        }
    }
}
