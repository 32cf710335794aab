/*
 * Declares the app's HTTP endpoints as a Retrofit interface, with relative paths resolved against
 * the client's base URL. Most methods are suspend functions whose JSON reply Gson decodes into a
 * ResultsResponse around the payload type. Every method except loginPost and checkUpdate sends the
 * token in the Authorization header.
 */
package com.obvavio.trucktracking.api

import com.obvavio.trucktracking.model.ActiveWayBill
import com.obvavio.trucktracking.model.CheckUpdate
import com.obvavio.trucktracking.model.Language
import com.obvavio.trucktracking.model.LogoutResponse
import com.obvavio.trucktracking.model.RegisterPush
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.model.UserInfo
import com.obvavio.trucktracking.model.WayBill
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface TrackingService {
    @POST("Driver/authenticate")
    suspend fun loginPost(@Body body : HashMap<String,String>): ResultsResponse<UserInfo>

    @POST("App/logout")
    suspend fun logout(@Header("Authorization") authorization: String, @Body body : HashMap<String,String>): ResultsResponse<LogoutResponse>

    @GET("waybill/minList")
    suspend fun getWayBillList(@Header("Authorization") authorization: String): ResultsResponse<ArrayList<WayBill>>

    /**
     * This is a GET, so the waybill id travels as the waybillId query parameter rather than in a
     * body.
     */
    @GET("driver/setActiveWayBill")
    suspend fun setActiveWaybill(@Header("Authorization") authorization: String, @Query("waybillId") waybillId: Int): ResultsResponse<ActiveWayBill>

    //Scanned QR code
    @POST("waybill/scanQR")
    suspend fun scanQr(@Header("Authorization") authorization: String, @Body body : HashMap<String,String>): ResultsResponse<WayBill>

    /**
     * Returns the raw Retrofit Response, so a non-2xx status comes back for the caller to inspect
     * instead of being thrown as an HttpException.
     */
    @DELETE("driver/{id}")
    suspend fun deleteAccount(@Path("id") itemId: String, @Header("Authorization") authorization: String): Response<ResponseBody>

    @GET("Language/list")
    suspend fun getLanguageList(@Header("Authorization") authorization: String): ResultsResponse<ArrayList<Language>>

    @POST("driver/setLanguage")
    suspend fun setLanguage(@Header("Authorization") authorization: String): ResultsResponse<Language>

    @POST("App/checkUpdates")
    suspend fun checkUpdate(@Body body : HashMap<String,String>): ResultsResponse<CheckUpdate>

    /**
     * Not a suspend function: it returns a Call that does nothing until the caller executes or
     * enqueues it.
     */
    @POST("App/registerPush")
    fun registerPush(
        @Header("Authorization") authorization: String,
        @Body body : HashMap<String,String>
    ): Call<ResultsResponse<RegisterPush>>

    /**
     * Sends a multipart form in which the configured converter turns subWaybillId into its own
     * part, and each prepared file part is added as given.
     */
    @Multipart
    @POST("waybill/uploadInvoice")
    suspend fun uploadInvoice(
        @Header("Authorization") authorization: String,
        @Part("subWaybillId") subwaybillId: Int,
        @Part file: List<MultipartBody.Part>
    ): ResultsResponse<WayBillDeliveryAddresses>
}
