/*
 * Wraps each TrackingService call in a suspend function that passes it to the inherited
 * safeApiCall with the repository's dispatcher, which defaults to Dispatchers.IO, and returns the
 * ResultWrapper it yields. Most methods forward their arguments unchanged. The invoice upload
 * first builds multipart file parts from the given Uris and then makes its call the same way. The
 * class keeps no state besides the service and the dispatcher.
 */
package com.obvavio.trucktracking.api.repository

import android.net.Uri
import androidx.core.net.toFile
import com.obvavio.trucktracking.api.TrackingService
import com.obvavio.trucktracking.model.ActiveWayBill
import com.obvavio.trucktracking.model.CheckUpdate
import com.obvavio.trucktracking.model.Language
import com.obvavio.trucktracking.model.LogoutResponse
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.model.UserInfo
import com.obvavio.trucktracking.model.WayBill
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The service and dispatcher come in through the constructor, so a caller can pass another
 * dispatcher instead of Dispatchers.IO.
 */
class TrackingRepository(
    private val apiInterface: TrackingService,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseRepository() {

    /**** Delete Driver account request ***/
    suspend fun deleteAccount(authorization: String, driverId: String): ResultWrapper<Response<ResponseBody>> =
        safeApiCall(dispatcher) {
            // Arguments reach the service in the order driverId, then authorization, while the
            // other calls put the token first.
            apiInterface.deleteAccount(driverId, authorization)
        }

    /**** Login Information request ***/
    suspend fun loginRequest(userCredential: HashMap<String, String>): ResultWrapper<ResultsResponse<UserInfo>> =
        safeApiCall(dispatcher) {
            // Login sends only the credential map, with no authorization value.
            apiInterface.loginPost(userCredential)
        }

    /**** Logout request ****/
    suspend fun logoutRequest(
        authorization: String,
        userCredential: HashMap<String, String>
    ): ResultWrapper<ResultsResponse<LogoutResponse>> =
        safeApiCall(dispatcher) {
            apiInterface.logout(authorization, userCredential)
        }

    /*** Check Update request ****/
    suspend fun checkUpdateRequest(body: HashMap<String, String>): ResultWrapper<ResultsResponse<CheckUpdate>> =
        safeApiCall(dispatcher) {
            apiInterface.checkUpdate(body)
        }

    /**** Language list request ***/
    suspend fun getLanguages(authorization: String): ResultWrapper<ResultsResponse<ArrayList<Language>>> =
        safeApiCall(dispatcher) {
            apiInterface.getLanguageList(authorization)
        }

    /**** Change language request ***/
    suspend fun changeLanguage(authorization: String): ResultWrapper<ResultsResponse<Language>> =
        safeApiCall(dispatcher) {
            apiInterface.setLanguage(authorization)
        }

    /**** Get Waybill list ***/
    suspend fun getWayBillList(authorization: String): ResultWrapper<ResultsResponse<ArrayList<WayBill>>> =
        safeApiCall(dispatcher) {
            apiInterface.getWayBillList(authorization)
        }

    /**** Scan QR request ***/
    suspend fun scanQrRequest(
        authorization: String,
        body: HashMap<String, String>
    ): ResultWrapper<ResultsResponse<WayBill>> =
        safeApiCall(dispatcher) {
            apiInterface.scanQr(authorization, body)
        }

    /**** Set Active waybill request ***/
    suspend fun setActiveWaybillRequest(
        authorization: String,
        wayBillId: Int
    ): ResultWrapper<ResultsResponse<ActiveWayBill>> =
        safeApiCall(dispatcher) {
            apiInterface.setActiveWaybill(authorization, wayBillId)
        }

    /**** Uploading an invoice document ****/
    suspend fun uploadMultipartInvoice(
        authorization: String,
        wayBillId: Int,
        filePath: List<Uri>
    ): ResultWrapper<ResultsResponse<WayBillDeliveryAddresses>> {
        // create list of file parts:
        val parts = mutableListOf<MultipartBody.Part>()
        // get a File object
        for (fPath in filePath){
            // toFile accepts only Uris with the file scheme and throws IllegalArgumentException
            // otherwise. This loop runs before safeApiCall, so that exception reaches the caller
            // directly.
            val file = fPath.toFile()
            val requestBody = file.asRequestBody("image/*".toMediaTypeOrNull())
            // Every part uses the field name file, so three Uris give three parts under the same
            // name, each with its own file name.
            val part = MultipartBody.Part.createFormData(
                "file",
                file.name,
                requestBody
            )
            parts.add(part)
        }

        // return the response:
        return safeApiCall(dispatcher) {
            // An empty filePath list still makes the call, with no parts.
            apiInterface.uploadInvoice(authorization, wayBillId, parts)
        }
    }

}
