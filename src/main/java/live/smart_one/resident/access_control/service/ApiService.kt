/*
 * Declares the Retrofit calls for the access-control server: one lists a user's access points, and
 * the other activates one.
 */
package live.smart_one.resident.access_control.service

import live.smart_one.resident.access_control.model.AccessControlModel
import live.smart_one.resident.access_control.model.AccessPointRequestModel
import live.smart_one.resident.access_control.model.ApiCallModel
import live.smart_one.resident.access_control.model.GetAccessPointsList
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface ApiService {
    @POST("/AccessControl/api/v2/AccessPoint/User/GetAccessPoints")
    fun getAccessPoints(
        @Body propertyGuid: GetAccessPointsList
    ): Call<List<AccessControlModel>>

    /**
     * SmartOneRetrofit's interceptor removes this marker header and adds a bearer token in its
     * place, so listing access points carries no token.
     */
    @Headers("isAuthorizable: true")
    @POST("/AccessControl/api/v2/AccessPoint/User/ActivateAccessPoint")
    fun activateAccessPoint(
        @Body requestData: AccessPointRequestModel
    ): Call<ApiCallModel>
}
